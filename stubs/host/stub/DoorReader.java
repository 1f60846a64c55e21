package stub;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a BR# door reader (a device). It advertises its version, modes, in/out, distance, key
 * index and, when it offers OSDP and firmware service, flag F bit 0 (the OSDP and firmware-update pickers list
 * only such readers), and answers a swipe: a challenge (20 B type 11 for versions below 20, else 36 B type B7), then,
 * after the phone's sequenced A0 13 frames, the status of the credential under CardScheme (00 opens the
 * door, 03 wrong key, 04 data error). It also answers the settings steps (see the settings section).
 */
public class DoorReader extends Peripheral {
    public final byte[] key;
    /** flagB, the firmware version. */
    public int version = 0x20;
    /** flagA bits 0-1: 0 near, 1 middle, 2 far. */
    public int level;
    /** flagA bits 3-4: 0 normal, 1 in, 3 out. */
    public int inOut;
    /** flagA bits 5-7: 1 show-to-go, 2 hands-free, 4 shake. */
    public int modes;
    /** flagC bit 7. */
    public boolean manualOpenDisabled;
    /** flagC bits 0-6, in 0.1 m. */
    public int distance;
    /** flagE bit 2. */
    public int keyIndex;
    /** flagF bit 0: the reader offers OSDP and firmware service. */
    public boolean offersService;
    /** The anti-passback seconds the challenge carries. */
    public int antipass;
    /** Doors opened so far. */
    public int opened;
    protected byte[] challenge;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int end;

    /** key is the 16-byte SDK key of the phones this reader lets in. */
    public DoorReader(byte[] key, String address, String name) {
        super(address, name);
        this.key = key;
    }

    @Override
    protected byte[] scanRecord() {
        byte[] head = {2, 1, 6, 3, 3, 0x30, 0x30, 7, (byte) 0xFF, (byte) (level | inOut << 3 | modes << 5), (byte) version,
                (byte) ((manualOpenDisabled ? 0x80 : 0) | distance), 0, (byte) (keyIndex << 2), (byte) (offersService ? 1 : 0),
                (byte) (name.length() + 1), 9};
        byte[] r = Arrays.copyOf(head, head.length + name.length());
        System.arraycopy(name.getBytes(), 0, r, head.length, name.length());
        return r;
    }

    @Override
    protected void onConnect() {
        challenge = null;
        request.reset();
        message.reset();
    }

    /** Joins the writes into 5B requests and A0 13 sequenced messages (first payload: end, ~end, 12 bytes). */
    @Override
    protected void onWrite(byte[] v) {
        // a request's later chunk may begin with A0 too
        if ((v[0] & 0xFF) == 0xA0 && request.size() == 0) {
            if (v[2] == 0) {
                message.reset();
                end = v[3] & 0xFF;
                message.write(v, 5, 12);
            } else {
                message.write(v, 3, 14);
            }
            if (message.size() >= end) {
                onMessage(Arrays.copyOf(message.toByteArray(), end));
            }
            return;
        }
        request.write(v, 0, v.length);
        byte[] r = request.toByteArray();
        if (r.length >= 2 && r.length >= (r[1] & 0xFF)) {
            request.reset();
            onRequest(r);
        }
    }

    /** A 5B request: 5B 05 11 asks older readers for a challenge, 5B 14 11 code mode for newer ones (mode 2: swipe). */
    protected void onRequest(byte[] r) {
        if (r[1] == 5 && r[2] == 0x11 || r[1] == 20 && r[4] == 2) {
            challenge = CardScheme.challenge(r[1] == 5 ? 0x11 : 0xB7, antipass);
            notify(challenge);
        } else {
            settingsRequest(r);
        }
    }

    /** The phone's encrypted message after a challenge: here the swipe credential. */
    protected void onMessage(byte[] m) {
        if (settingsMessage(m)) {
            return;
        }
        int status = CardScheme.swipe(key, challenge, m);
        if (status == 0) {
            opened++;
        }
        notify(CardScheme.statusFrame(status));
    }

    // ---- Settings: the reader's configuration (cmdStep 1-7 of BluetoothCardManager) and the name write ----

    /** The chunk length (11 + 128 firmware bytes) the reader asks for during an upgrade. */
    public static final int CHUNK = 139;
    private static final byte[] OSDP_OK = {0x5B, 9, 1, 1, (byte) 0xE1, 0, (byte) 0xCC, (byte) 0xB5};
    private static final byte[] OSDP_FAIL = {0x5B, 9, 1, 1, (byte) 0xE1, 1, (byte) 0xCC, (byte) 0xB5};
    /**
     * The 48-byte settings block: name 0-15, "SFD" 16-18, protocol 19, mode type 20, mode bits 21 (1 show-to-go,
     * 2 hands-free, 4 shake), EUC LE 22-23, site code 24-26, demo 27, car park 28, in/out 29, anti-passback s
     * BE 30-31, firmware version 32-33, status 34 (bit 7 menu button off, bits 0-6 RSSI limit in tenths).
     */
    public final byte[] settings = new byte[48];
    public int osdpAddress = 1;
    public int osdpBaud = 9600;
    public boolean osdpAes;
    public byte[] osdpKey = new byte[16];
    /** The info of step 6: model, 4-byte serial, 3-byte version and the 10-character firmware name. */
    public int model = 3;
    public byte[] serial = {0x12, 0x34, 0x56, 0x78};
    public byte[] firmwareVersion = {1, 2, 3};
    public String firmwareName = "DR20-BLE01";
    /** Set by step 5; an upload is taken only then. */
    public boolean upgradeMode;
    /** The last complete, accepted firmware upload. */
    public byte[] firmware;
    private byte[] upload;
    private String uploadName;

    {
        byte[] n = name.substring(3).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, settings, 0, Math.min(14, n.length));
        settings[16] = 'S';
        settings[17] = 'F';
        settings[18] = 'D';
        settings[19] = 2;
        settings[21] = 1;
        settings[22] = 7;
        settings[24] = 'A';
        settings[25] = 'B';
        settings[26] = 'C';
        settings[32] = 1;
        settings[33] = 4;
    }

    /** The EUC the reader keeps. */
    public int euc() {
        return settings[22] & 0xFF | (settings[23] & 0xFF) << 8;
    }

    /** Renames the reader (without "BR#"): it advertises and answers under the new name. */
    public void rename(String newName) {
        name = "BR#" + newName;
        shadowOf(device).setName(name);
        byte[] n = newName.getBytes(StandardCharsets.UTF_8);
        Arrays.fill(settings, 0, 16, (byte) 0);
        System.arraycopy(n, 0, settings, 0, Math.min(16, n.length));
    }

    /** 5B 14 11 code mode with mode 1 (read) or 0 (write) asks for a settings challenge; 5B 05 33 starts the name write. */
    private void settingsRequest(byte[] r) {
        if (r[1] == 20 && (r[4] == 0 || r[4] == 1)) {
            challenge = CardScheme.challenge(0xD5, antipass);
        } else if (r[1] == 5 && r[2] == 0x33) {
            challenge = CardScheme.challenge(version >= 20 ? 0xB7 : 0x11, antipass);
        } else {
            return;
        }
        notify(challenge);
    }

    /** Answers a settings command (5B L cmd code args..); false for a swipe or a message that does not open. */
    private boolean settingsMessage(byte[] msg) {
        byte[] m = challenge == null ? null : CardScheme.open(key, challenge, msg);
        if (m == null || m[2] == 0x10) {
            return false;
        }
        switch (m[2]) {
            case 0x01:
                notify(reply(1, settings));
                break;
            case 0x02:
                writeSettings(Arrays.copyOfRange(m, 7, 55));
                notify(CardScheme.statusFrame(0xDB));
                break;
            case 0x03:
                notify(reply(3, osdp()));
                break;
            case 0x04:
                notify(writeOsdp(Arrays.copyOfRange(m, 5, 5 + (m[4] & 0xFF))) ? OSDP_OK : OSDP_FAIL);
                break;
            case 0x05:
                if (m[4] == 1) {
                    upgradeMode = true;
                    notify(CardScheme.statusFrame(0));
                } else {
                    byte[] info = new byte[32];
                    info[0] = (byte) model;
                    System.arraycopy(serial, 0, info, 1, 4);
                    System.arraycopy(firmwareVersion, 0, info, 5, 3);
                    System.arraycopy(firmwareName.getBytes(StandardCharsets.US_ASCII), 0, info, 8, 10);
                    notify(reply(5, info));
                }
                break;
            case 0x07:
                if (upgradeMode) {
                    upload = new byte[Integer.parseInt(new String(m, 4, 8, StandardCharsets.US_ASCII), 16)];
                    uploadName = new String(m, 13, m[12], StandardCharsets.UTF_8);
                    askChunk(0);
                } else {
                    notify(uploadResult(2));
                }
                break;
            case 0x08:
            case 0x09:
                // the phone echoes the offset most significant byte first
                int offset = (m[4] & 0xFF) << 24 | (m[5] & 0xFF) << 16 | (m[6] & 0xFF) << 8 | m[7] & 0xFF;
                int n = Math.min(m[2] == 0x08 ? (m[1] & 0xFF) - 11 : upload.length, upload.length - offset);
                System.arraycopy(m, 8, upload, offset, n);
                if (offset + n < upload.length) {
                    askChunk(offset + n);
                } else {
                    // an image for another product is refused (04)
                    boolean ok = uploadName.startsWith(firmwareName);
                    firmware = ok ? upload : firmware;
                    upgradeMode = false;
                    notify(uploadResult(ok ? 0 : 4));
                }
                break;
            case 0x12:
                int end = 3;
                while (end < 19 && m[end] != 0) {
                    end++;
                }
                rename(new String(m, 3, end - 3, StandardCharsets.UTF_8));
                notify(CardScheme.statusFrame(0x0A));
                break;
            default:
                notify(CardScheme.statusFrame(4));
        }
        return true;
    }

    private byte[] reply(int cmd, byte[] payload) {
        return CardScheme.reply(key, challenge, 0, cmd, payload);
    }

    /** Applies the fields a write marks changed: flags in byte 34, more flags in 35, the new EUC in 36-37, status in 38. */
    private void writeSettings(byte[] b) {
        int flags = b[34] & 0xFF;
        int more = b[35] & 0xFF;
        int[][] fields = {{0, 0, 16}, {1, 19, 1}, {2, 20, 2}, {5, 27, 1}, {6, 28, 1}, {7, 29, 1}};
        for (int[] f : fields) {
            if ((flags & 1 << f[0]) != 0) {
                System.arraycopy(b, f[1], settings, f[1], f[2]);
            }
        }
        if ((flags & 0x08) != 0) {
            System.arraycopy(b, 36, settings, 22, 2);
        }
        if ((more & 0x01) != 0) {
            System.arraycopy(b, 30, settings, 30, 2);
        }
        if ((more & 0x08) != 0) {
            settings[34] = b[38];
        }
        if ((flags & 1) != 0) {
            int end = 0;
            while (end < 16 && settings[end] != 0) {
                end++;
            }
            rename(new String(settings, 0, end, StandardCharsets.UTF_8));
        }
        modes = settings[21] & 7;
        inOut = settings[29];
        antipass = (settings[30] & 0xFF) << 8 | settings[31] & 0xFF;
    }

    /** The OSDP block: 01 len | 01 01 address | 02 01 AES | 03 04 baud LSB first | 04 10 key. */
    private byte[] osdp() {
        byte[] t = new byte[48];
        byte[] head = {1, 30, 1, 1, (byte) osdpAddress, 2, 1, (byte) (osdpAes ? 1 : 0), 3, 4,
                (byte) osdpBaud, (byte) (osdpBaud >> 8), (byte) (osdpBaud >> 16), (byte) (osdpBaud >> 24), 4, 16};
        System.arraycopy(head, 0, t, 0, head.length);
        System.arraycopy(osdpKey, 0, t, head.length, 16);
        return t;
    }

    /** Takes the TLVs the phone sends (the baud most significant first); false for a malformed block. */
    private boolean writeOsdp(byte[] t) {
        if (t.length < 2 || t[0] != 1 || (t[1] & 0xFF) != t.length - 2) {
            return false;
        }
        for (int i = 2; i + 1 < t.length; i += 2 + t[i + 1]) {
            byte[] v = Arrays.copyOfRange(t, i + 2, i + 2 + t[i + 1]);
            if (t[i] == 1) {
                osdpAddress = v[0] & 0xFF;
            } else if (t[i] == 2) {
                osdpAes = v[0] == 1;
            } else if (t[i] == 3) {
                osdpBaud = (v[0] & 0xFF) << 24 | (v[1] & 0xFF) << 16 | (v[2] & 0xFF) << 8 | v[3] & 0xFF;
            } else if (t[i] == 4) {
                osdpKey = v;
            }
        }
        return true;
    }

    /** A 23-byte F2 request for the chunk at offset: [0-1] chunk length BE, [2-5] offset LE. */
    private void askChunk(int offset) {
        byte[] p = new byte[16];
        p[0] = (byte) (CHUNK >> 8);
        p[1] = (byte) CHUNK;
        for (int i = 0; i < 4; i++) {
            p[2 + i] = (byte) (offset >> 8 * i);
        }
        notify(CardScheme.reply(key, challenge, 0, 0xF2, p));
    }

    /** The 23-byte F4 result: 0 ok, else the error code. */
    private byte[] uploadResult(int code) {
        byte[] p = new byte[16];
        p[0] = (byte) code;
        return CardScheme.reply(key, challenge, 0, 0xF4, p);
    }
}
