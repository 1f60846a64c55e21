/*
 * Converts between bytes, hex text, characters and decimal text, and pads hex to fixed widths for
 * the BLE frames.
 */
package app.ble.util;

import android.text.TextUtils;

import java.math.BigInteger;

public class HexUtil {
    public static String toHex(Byte value) {
        // A negative byte formats as its unsigned value, so -1 gives "FF".
        return String.format("%02x", value).toUpperCase();
    }

    public static String hexToString(String hexString) {
        int length = hexString.length();
        String hex = hexString.toLowerCase();
        StringBuilder builder = new StringBuilder();
        // Takes two hex digits per character, so "4142" gives "AB"; an odd length makes the last
        // substring throw.
        for (int j = 0; ; j = 2 + j) {
            if (j >= length) {
                return builder.toString();
            }
            builder.append((char) Integer.parseInt(hex.substring(j, j + 2), 16));
        }
    }

    public static String decimalToHex(String decimal) {
        String result = "";
        if (!TextUtils.isEmpty(decimal)) {
            // BigInteger gives unpadded lowercase digits, so "255" gives "ff"; null or empty input
            // gives "".
            result = new BigInteger(decimal, 10).toString(16);
        }
        return result;
    }

    public static String hexToDecimal(String hex) {
        String result = "";
        if (!TextUtils.isEmpty(hex)) {
            result = new BigInteger(hex, 16).toString(10);
        }
        return result;
    }

    /**
     * A longer source keeps its first targetLength characters, so "12345" at 2 gives "12"; a
     * shorter one is prefixed with padding until long enough, so "1000" at 8 gives "00001000".
     */
    public static String padLeft(String source, int targetLength, String padding) {
        String result = source;
        int length = result.length();
        if (length == targetLength)
            return result;
        else if (length > targetLength)
            return result.substring(0, targetLength);
        else if (length < targetLength) {
            for (int i = length; i < targetLength; i = result.length()) {
                StringBuffer buffer = new StringBuffer();
                buffer.insert(0, padding).append(result);
                result = buffer.toString();
            }
        }
        return result;
    }

}
