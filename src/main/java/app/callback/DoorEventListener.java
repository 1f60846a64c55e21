package app.callback;

/**
 * The in and out callbacks share one parameter order: name, address, keyIndex, offersService, rssi, version.
 */
public interface DoorEventListener {

    void onSwipeIn(String name, String address, int keyIndex, boolean offersService, int rssi, int version);

    void onSwipeOut(String name, String address, int keyIndex, boolean offersService, int rssi, int version);
}
