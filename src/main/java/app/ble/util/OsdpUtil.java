/*
 * Decodes and builds OSDP reader parameter frames made of TLV entries. updateFrameData copies up
 * to 48 received bytes into frameData, which parseDeviceInfo then walks into a Token, so it must
 * be called first. buildFrimParams goes the other way, turning settings into a hex frame whose
 * bytes getParamsBytes returns.
 */
package app.ble.util;

import android.text.TextUtils;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;

import app.model.Token;

import java.util.List;

public class OsdpUtil {

    private static byte[] frameData;
    private static byte[] paramsBytes;

    /**
     * Returns null when the first byte is not 1. Tags 1 to 4 are read in order, each optional; a
     * missing tag leaves the position for the next check, and a length running past the buffer
     * returns the Token filled so far.
     */
    public static Token parseDeviceInfo() {
        Token token = new Token();
        // Frame: 0x01, total length, then TLV entries (tag, length, value)
        if (frameData[0] == 1) {
            int i;
            if (frameData[2] == 1) {
                // Lengths are signed bytes, so one above 127 is negative and inFrame rejects it.
                int len = frameData[3];
                if (!inFrame(4, len)) {
                    return token;
                }
                // The address byte goes through hex to decimal, so 0x7F gives "127".
                LogUtil.logError("OSDPUtil", "OSDPAddress: " + (token.address = HexUtil.hexToDecimal(HexUtil.toHex(frameData[4]))));
                i = len + 4;
            } else {
                i = 2;
            }

            if (!inFrame(i, 1)) {
                return token;
            }
            if (frameData[i] == 2) {
                int j = i + 1;
                // Checks the length byte and the first value byte together.
                if (!inFrame(j, 2)) {
                    return token;
                }
                int len = frameData[j];
                if (!inFrame(j + 1, len)) {
                    return token;
                }
                LogUtil.logError("OSDPUtil", "enableAes: " + (token.aesEnabled = HexUtil.toHex(frameData[j + 1])));
                i = j + 1 + len;
            }
            if (!inFrame(i, 1)) {
                return token;
            }
            if (frameData[i] == 3) {
                int j = i + 1;
                if (!inFrame(j, 1)) {
                    return token;
                }
                int len = frameData[j];
                j++;
                if (!inFrame(j, len)) {
                    return token;
                }
                byte[] dataBytes = new byte[len];
                byte[] reversalBytes = new byte[len];
                System.arraycopy(frameData, j, dataBytes, 0, len);
                // The value is stored least significant byte first. Bytes 10 27 00 00 reverse to
                // "00002710", which gives baudRate "10000".
                for (int k = 0; k < len; k++) {
                    reversalBytes[k] = dataBytes[(len - k - 1)];
                }
                i = j + len;
                LogUtil.logError("OSDPUtil", "LSB: " + (token.baudRate = HexUtil.hexToDecimal(BleUtil.bytesToHexLower(reversalBytes))));
            }

            if (!inFrame(i, 1)) {
                return token;
            }
            if (frameData[i] == 4) {
                int j = i + 1;
                if (!inFrame(j, 1)) {
                    return token;
                }
                int len = frameData[j];
                if (!inFrame(j + 1, len)) {
                    return token;
                }
                byte[] dataBytes = new byte[len];
                System.arraycopy(frameData, j + 1, dataBytes, 0, len);
                // Kept as lowercase hex of all value bytes.
                token.osdpKey = BleUtil.bytesToHexLower(dataBytes);
                LogUtil.logError("OSDPUtil", "OSDPKey read");
                return token;
            }
            return token;
        }
        return null;
    }

    private static boolean inFrame(int offset, int len) {
        return offset >= 0 && len >= 0 && offset + len <= frameData.length;
    }

    /**
     * Tag 1 carries the address, where values above 255 keep only their first two hex digits; tag
     * 3 holds the baud rate as 8 hex digits, most significant first; tag 4 holds the key padded or
     * cut to 32 digits, only with AES on.
     */
    public static String buildFrimParams(boolean isEnableAes, String OSDPAddress, String baudRate, String key) {

        String fillbit = "";


        if (!(TextUtils.isEmpty(OSDPAddress))) {
            fillbit = "0101" + HexUtil.padLeft(HexUtil.decimalToHex(OSDPAddress), 2, "0");
        }
        //02 TLV tag to set authentication type
        //01 Length One byte
        //00 Authentication type (00 No Authentication, 01 AES Authentication)
        String params = fillbit + "0201" + HexUtil.padLeft((isEnableAes ? "01" : "00"), 2, "0");

        if (!TextUtils.isEmpty(baudRate)) {
            String str = HexUtil.padLeft(HexUtil.decimalToHex(baudRate), 8, "0");
            LogUtil.logError("getReaderFrimParamsData", str + "OSDPFrimData: " + str);
            params = params + "0304" + str;
        }

        if (isEnableAes && !TextUtils.isEmpty(key)) {
            params = params + "0410" + HexUtil.padLeft(key, 32, "0");
        }

        // params always holds the tag 2 entry, so the header is always added: address "1", AES
        // off, no baud or key gives "010101020100", 6 bytes, so "0106010101020100".
        if (!(TextUtils.isEmpty(params))) {
            String numberline = "" + params.length() / 2;
            String str = HexUtil.padLeft(HexUtil.decimalToHex(numberline), 2, "0");
            params = "01" + str + params;
        }

        LogUtil.logError("getReaderFrimParamsData", "OSDPFrimData length: " + params.length() / 2);
        // The whole built frame is also kept as bytes for getParamsBytes.
        setParamsBytes(params);
        return params;
    }


    public static byte[] getParamsBytes() {
        return paramsBytes;
    }

    /**
     * Returns true whenever bytes decode; the reused buffer keeps earlier bytes past a shorter
     * frame's end.
     */
    public static boolean updateFrameData(int result, List<byte[]> dataList) {
        byte[] receivedBytes = BleUtil.getFirmBytes(result, dataList);
        int i = 0;
        if (receivedBytes != null) {
            if (frameData == null)
                frameData = new byte[48];
            while (true) {
                if (i >= 48 || i >= receivedBytes.length) {
                    LogUtil.logError("OSDPUtil", "osdpdata length: " + frameData.length);
                    return true;
                }
                frameData[i] = receivedBytes[i];
                i++;
            }
        }
        return false;
    }

    public static boolean setParamsBytes(String paramsHex) {
        paramsBytes = BleUtil.hexStringToBytes(paramsHex);
        return true;
    }
}
