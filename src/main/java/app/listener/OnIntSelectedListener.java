package app.listener;

/**
 * A popup's button was pressed; PopupHelper passes the index of the button (0 for its single OK).
 */
public interface OnIntSelectedListener {

    void onSelected(int index);
}
