package app.model;

/**
 * A reader's open modes from its advertisement (show-to-go, direct/hands-free, shake), the two
 * "already used" flags that stop a mode firing twice, and whether a swipe succeeded.
 */
public class ConnectionState {

    public boolean showToGo;
    public boolean directConnect;
    public boolean shakeToOpen;
    public boolean showToGoUsed;
    public boolean directUsed;
    public boolean connected;
}
