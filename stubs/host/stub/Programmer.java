package stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the BT_Smart programmer box (a device) that gives phones their credential and takes it back.
 * It advertises "BT_Smart.." and checks the phone's 40-byte init or un-init request with CardScheme.checkRequest
 * (ready E0, else 03 wrong key). Init: on the phone's read request (5B 05 02) it hands over the 192-byte
 * transport token of its token info; a phone that has a credential sends its transport token instead, which it
 * takes back as on un-init before it hands over its own (else 03). Un-init: it takes the phone's 192-byte
 * transport token back and answers ED when it opens for that phone (else 03). The phone's closing 5B 05 00 is
 * answered with 5B 05 00.
 */
public class Programmer extends Peripheral {
    public final byte[] key;
    public final byte[] info;
    /** Credentials handed over and taken back so far. */
    public int given, taken;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private byte[] phone;
    private int type;

    /** key is the SDK key of the phones it serves; info the token info it hands over. */
    public Programmer(byte[] key, String address, byte[] info) {
        super(address, "BT_Smart01");
        this.key = key;
        this.info = info;
    }

    @Override
    protected byte[] scanRecord() {
        byte[] head = {2, 1, 6, 3, 3, 0x30, 0x30, (byte) (name.length() + 1), 9};
        byte[] r = Arrays.copyOf(head, head.length + name.length());
        System.arraycopy(name.getBytes(), 0, r, head.length, name.length());
        return r;
    }

    @Override
    protected void onConnect() {
        in.reset();
        phone = null;
    }

    @Override
    protected void onWrite(byte[] v) {
        in.write(v, 0, v.length);
        byte[] r = in.toByteArray();
        if (phone == null) {
            if (r.length == 40) {
                in.reset();
                type = r[0];
                phone = CardScheme.checkRequest(key, r);
                notify(CardScheme.statusFrame(phone == null ? 3 : 0xE0));
            }
        } else if (Arrays.equals(r, CardScheme.statusFrame(0))) {
            in.reset();
            notify(r);
        } else if (type == 1 && Arrays.equals(r, CardScheme.statusFrame(2))) {
            in.reset();
            given++;
            notify(CardScheme.transportToken(key, phone, info));
        } else if (r.length == CardScheme.TOKEN) {
            in.reset();
            boolean back = CardScheme.openTransport(key, phone, r) != null;
            taken += back ? 1 : 0;
            if (back && type == 1) {
                given++;
                notify(CardScheme.transportToken(key, phone, info));
            } else {
                notify(CardScheme.statusFrame(back ? 0xED : 3));
            }
        }
    }
}
