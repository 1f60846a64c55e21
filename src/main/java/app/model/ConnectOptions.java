package app.model;

/**
 * Defaults are subVersion 2, rssiLimit 0x4D, scale 1.0 and selectable true; everything else is zero or null.
 */
public class ConnectOptions {

    public String name;
    public int lockMode = 0;
    public int openModes = 0;
    public byte version;
    public byte option;
    public int subVersion = 2;
    public int rssiLimit = 0x4D;
    public double scale = 1.0;
    public boolean selectable = true;
    public ConnectionState connectionState;
    public int keyIndex = 0;
    public boolean offersService = false;
}
