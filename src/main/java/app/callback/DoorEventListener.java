package app.callback;

/**
 * The in and out callbacks share one parameter order: card, remark, type, validity, error, count.
 */
public interface DoorEventListener {

    void onSwipeIn(String cardNo, String remark, int cardType, boolean valid, int error, int doorCount);

    void onSwipeOut(String cardNo, String remark, int cardType, boolean valid, int error, int doorCount);
}
