package stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for a BR# door reader (a device). It advertises its version, modes, in/out, distance and key
 * index, and answers a swipe: a challenge (20 B type 11 for versions below 20, else 36 B type B7), then,
 * after the phone's sequenced A0 13 frames, the status of the credential under CardScheme (00 opens the
 * door, 03 wrong key, 04 data error).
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
                (byte) ((manualOpenDisabled ? 0x80 : 0) | distance), 0, (byte) (keyIndex << 2), 0, (byte) (name.length() + 1), 9};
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
        if ((v[0] & 0xFF) == 0xA0) {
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
        }
    }

    /** The phone's encrypted message after a challenge: here the swipe credential. */
    protected void onMessage(byte[] m) {
        int status = CardScheme.swipe(key, challenge, m);
        if (status == 0) {
            opened++;
        }
        notify(CardScheme.statusFrame(status));
    }
}
