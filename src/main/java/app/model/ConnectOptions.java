package app.model;

/**
 * Defaults are channel 2, mode 0x4D, scale 1.0 and enabled true; everything else is zero or null.
 */
public class ConnectOptions {

    public String name;
    public int timeout = 0;
    public int retries = 0;
    public byte type;
    public byte code;
    public int channel = 2;
    public int mode = 0x4D;
    public double scale = 1.0;
    public boolean enabled = true;
    public ConnectionState connectionState;
    public int offset = 0;
    public boolean verbose = false;
}
