package app.listener;

/**
 * A popup's button was pressed; PopupHelper.showInit passes no payload (null).
 */
public interface OnObjectCallback {

    void onObject(Object object);
}
