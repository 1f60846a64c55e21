package stub;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Mirrors the scheme of the native stand-in (stubs/native/btcardlib.c, described at its top) on the device
 * and server side, for the reader, programmer and cloud stand-ins. key is the 16-byte SDK key the phone
 * registered; dh is the phone's device hash; chal is the challenge frame the reader sent.
 */
public final class CardScheme {
    public static final int TOKEN = 192;
    public static final int INFO = 50;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CardScheme() {
    }

    /** The phone's device hash: SHA-256 of its device id (the ANDROID_ID bytes), first 8 bytes. */
    public static byte[] deviceHash(byte[] deviceId) {
        return Arrays.copyOf(sha256(deviceId), 8);
    }

    /** The 5-byte status frame {@code 5B 05 s XOR B5} (00 ok, 03 wrong key, 04 data error, E0, ED, ...). */
    public static byte[] statusFrame(int s) {
        return new byte[]{0x5B, 5, (byte) s, (byte) (0x5B ^ 5 ^ s), (byte) 0xB5};
    }

    /** Token info in the layout the app parses; start, end and expiry are yy MM dd HH mm, uid up to 16 bytes. */
    public static byte[] info(int euc, int flag, String id, int maxTries, byte[] start, byte[] end, byte[] expiry,
                              byte[] uid, int typeFlag) {
        byte[] p = new byte[INFO];
        p[3] = (byte) euc;
        p[4] = (byte) (euc >> 8);
        p[5] = (byte) flag;
        byte[] idBytes = id.getBytes();
        System.arraycopy(idBytes, 0, p, 6, Math.min(10, idBytes.length));
        p[16] = (byte) maxTries;
        p[17] = (byte) (maxTries >> 8);
        System.arraycopy(start, 0, p, 18, 5);
        System.arraycopy(end, 0, p, 23, 5);
        System.arraycopy(expiry, 0, p, 28, 5);
        System.arraycopy(uid, 0, p, 33, Math.min(16, uid.length));
        p[49] = (byte) typeFlag;
        return p;
    }

    /** The token the phone stores for info (at most 188 bytes). */
    public static byte[] storedToken(byte[] key, byte[] dh, byte[] info) {
        return sealToken(key, 'S', dh, info);
    }

    /** (e) The programmer's 192 bytes for the phone; encodeInitDataEx(normal=true) turns them into its stored token. */
    public static byte[] transportToken(byte[] key, byte[] dh, byte[] info) {
        return sealToken(key, 'T', dh, info);
    }

    /** The token info of a transport-form token (what the phone sends the programmer to un-init), or null. */
    public static byte[] openTransport(byte[] key, byte[] dh, byte[] token) {
        return tokenInfo(xor(token, stream(key, 'T', dh, TOKEN)));
    }

    /** The 50-byte token info of an opened 192-byte token, or null when its check fails. */
    public static byte[] tokenInfo(byte[] p) {
        return Arrays.equals(check4(p), Arrays.copyOfRange(p, TOKEN - 4, TOKEN)) ? Arrays.copyOf(p, INFO) : null;
    }

    /** (d) Checks a 40-byte init (req[0] = 1) or un-init (2) request; returns the phone's dh, or null. */
    public static byte[] checkRequest(byte[] key, byte[] req) {
        if (req.length != 40 || req[39] != xorOf(req, 39)
                || !Arrays.equals(stream(key, 'Q', Arrays.copyOf(req, 17), 22), Arrays.copyOfRange(req, 17, 39))) {
            return null;
        }
        return Arrays.copyOfRange(req, 1, 9);
    }

    /** The 21 bytes of a "BTAN#..#xx" or "BTDA#..#xx" code with that prefix and a matching XOR, or null. */
    public static byte[] parseCode(String code, String prefix) {
        if (code == null || !code.startsWith(prefix) || code.length() != 50 || code.charAt(47) != '#') {
            return null;
        }
        try {
            byte[] c = HexFormat.of().parseHex(code.substring(5, 47));
            return HexFormat.fromHexDigits(code.substring(48)) == (xorOf(c, 21) & 0xFF) ? c : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * (f) The credentialToken (hex) for a phone's BTAN code, which decodeRemoteAuth accepts on that phone, or
     * null when the code was not made with this key. start and end are yy MM dd HH mm (5 or 6 bytes).
     */
    public static String credential(byte[] key, String btan, byte[] info, byte[] start, byte[] end) {
        byte[] a = parseCode(btan, "BTAN#");
        if (a == null || !Arrays.equals(stream(key, 'A', Arrays.copyOf(a, 9), 12), Arrays.copyOfRange(a, 9, 21))) {
            return null;
        }
        byte[] c = new byte[244];
        System.arraycopy(storedToken(key, Arrays.copyOfRange(a, 1, 9), info), 0, c, 0, TOKEN);
        System.arraycopy(start, 0, c, 192, Math.min(6, start.length));
        System.arraycopy(end, 0, c, 198, Math.min(6, end.length));
        System.arraycopy(sha256(Arrays.copyOf(c, 240)), 0, c, 240, 4);
        return HexFormat.of().withUpperCase().formatHex(xor(c, stream(key, 'C', a, c.length)));
    }

    /** (g) True when a BTDA code comes from the phone with device hash dh giving back storedToken. */
    public static boolean checkDeactivate(byte[] key, String btda, byte[] dh, byte[] storedToken) {
        byte[] d = parseCode(btda, "BTDA#");
        if (d == null || !Arrays.equals(dh, Arrays.copyOfRange(d, 1, 9))) {
            return false;
        }
        byte[] ctx = Arrays.copyOf(Arrays.copyOf(d, 9), 9 + storedToken.length);
        System.arraycopy(storedToken, 0, ctx, 9, storedToken.length);
        return Arrays.equals(stream(key, 'X', ctx, 12), Arrays.copyOfRange(d, 9, 21));
    }

    /** (a) A reader challenge: 20 bytes for type 0x11, 36 for 0xB7 (swipe) or 0xD5 (settings); antipass s at 16-17. */
    public static byte[] challenge(int type, int antipass) {
        byte[] f = new byte[type == 0x11 ? 20 : 36];
        RANDOM.nextBytes(f);
        f[0] = 0x5B;
        f[1] = (byte) f.length;
        f[4] = (byte) type;
        f[16] = (byte) (antipass >> 8);
        f[17] = (byte) antipass;
        f[f.length - 2] = xorOf(f, f.length - 2);
        f[f.length - 1] = (byte) 0xB5;
        return f;
    }

    /**
     * (b, c) Decrypts a phone message (the bytes of its sequenced frames, first-frame length) sent after chal:
     * {@code 5B L cmd code args.. XOR B5}, or null when it does not open under this key (answer 03).
     */
    public static byte[] open(byte[] key, byte[] chal, byte[] msg) {
        int len = msg.length;
        byte[] m = xor(msg, stream(key, 'P', chal, len));
        if (len < 6 || m[0] != 0x5B || m[1] != (byte) len || m[len - 1] != (byte) 0xB5 || m[len - 2] != xorOf(m, len - 2)) {
            return null;
        }
        return m;
    }

    /** (b) The reader's answer status to a swipe credential: 0 ok, 3 wrong key, 4 data error (token check fails). */
    public static int swipe(byte[] key, byte[] chal, byte[] msg) {
        byte[] m = open(key, chal, msg);
        if (m == null || m[2] != 0x10) {
            return 3;
        }
        return tokenInfo(Arrays.copyOfRange(m, 5, 5 + TOKEN)) == null ? 4 : 0;
    }

    /** (c) A reader reply frame {@code 5B len code 00 cmd | payload | XOR B5} of payload.length + 7 bytes (23/39/55). */
    public static byte[] reply(byte[] key, byte[] chal, int code, int cmd, byte[] payload) {
        int len = payload.length + 7;
        byte[] f = new byte[len];
        f[0] = 0x5B;
        f[1] = (byte) len;
        f[2] = (byte) code;
        f[4] = (byte) cmd;
        System.arraycopy(xor(payload, stream(key, 'D', chal, payload.length)), 0, f, 5, payload.length);
        f[len - 2] = xorOf(f, len - 2);
        f[len - 1] = (byte) 0xB5;
        return f;
    }

    private static byte[] sealToken(byte[] key, char label, byte[] dh, byte[] info) {
        byte[] p = Arrays.copyOf(info, TOKEN);
        System.arraycopy(check4(p), 0, p, TOKEN - 4, 4);
        return xor(p, stream(key, label, dh, TOKEN));
    }

    private static byte[] check4(byte[] p) {
        return Arrays.copyOf(sha256(Arrays.copyOf(p, TOKEN - 4)), 4);
    }

    /** Z(label, ctx): byte i is SHA-256(key | label | ctx | i/32)[i%32]. */
    private static byte[] stream(byte[] key, char label, byte[] ctx, int n) {
        byte[] z = new byte[n];
        for (int i = 0; i < n; i += 32) {
            byte[] h = sha256(key, new byte[]{(byte) label}, ctx, new byte[]{(byte) (i / 32)});
            System.arraycopy(h, 0, z, i, Math.min(32, n - i));
        }
        return z;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] xor(byte[] data, byte[] z) {
        byte[] r = new byte[data.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (data[i] ^ z[i]);
        }
        return r;
    }

    private static byte xorOf(byte[] data, int n) {
        byte v = 0;
        for (int i = 0; i < n; i++) {
            v ^= data[i];
        }
        return v;
    }
}
