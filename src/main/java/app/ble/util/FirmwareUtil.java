/*
 * Holds one firmware image and the device's decoded firmware frame in static fields, so all
 * callers share one copy. updateFrameData and updateAuthKey decode BLE response packets into
 * firmwareData and authKey. parseFirmwareInfo reads firmwareData at fixed offsets, so it must run
 * after updateFrameData. setFirmware stores the image to send, the getters turn its size and name
 * into the forms the transfer uses, and needsUpdate compares a reported size and name with the
 * stored ones.
 */
package app.ble.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;

import app.model.Credentials;

import java.util.List;

public class FirmwareUtil {
    private static String updataPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Decoded frame payload: model at 0, serial at 1 to 4, version at 5 to 7 and name at 8 to 17,
     * so parseFirmwareInfo needs at least 18 bytes.
     */
    private static byte[] firmwareData;
    public static byte[] firmwareBytes = null;
    public static int firmwareSize = 0;
    public static String firmwareName = "";
    /**
     * Sixteen-byte key, allocated once and then overwritten in place; it stays null until a long
     * enough response arrives.
     */
    private static byte[] authKey;

    /**
     * If firmwareData is null or too short, the exception is caught and the Credentials is
     * returned with only the fields set before it.
     */
    public static Credentials parseFirmwareInfo() {
        Credentials info = new Credentials();

        try {
            // Parse model number
            byte[] modelBytes = new byte[1];
            modelBytes[0] = FirmwareUtil.firmwareData[0];
            String ModelNumber = HexUtil.toHex(modelBytes[0]);
            info.model = ModelNumber;
            LogUtil.logError("UpdataFrimwareUtil", "ModelNumber: " + ModelNumber);

            // Parse serial number
            int offset = 1;
            byte[] serialBytes = new byte[4];
            System.arraycopy(FirmwareUtil.firmwareData, offset, serialBytes, 0, serialBytes.length);
            offset += serialBytes.length;
            String SerialNumber = BleUtil.bytesToHexLower(serialBytes).toUpperCase();
            info.serial = SerialNumber;
            LogUtil.logError("UpdataFrimwareUtil", "SerialNumber: " + SerialNumber);

            // Parse firmware version
            byte[] versionBytes = new byte[3];
            System.arraycopy(FirmwareUtil.firmwareData, offset, versionBytes, 0, versionBytes.length);
            offset += versionBytes.length;
            // Each byte becomes two uppercase hex digits, so bytes 01 02 0A give "01.02.0A".
            String FirmVersion = HexUtil.toHex(versionBytes[0])
                    + "."
                    + HexUtil.toHex(versionBytes[1])
                    + "."
                    + HexUtil.toHex(versionBytes[2]);
            info.version = FirmVersion;
            LogUtil.logError("UpdataFrimwareUtil", "FirmVersion: " + FirmVersion);

            // Parse firmware name
            byte[] nameBytes = new byte[10];
            System.arraycopy(FirmwareUtil.firmwareData, offset, nameBytes, 0, nameBytes.length);
            String nameHex = BleUtil.bytesToHexLower(nameBytes);
            // Each byte becomes one character, so 41 42 gives "AB".
            String FirmName = HexUtil.hexToString(nameHex);
            info.firmwareName = FirmName;
            LogUtil.logError("UpdataFrimwareUtil", "FirmName: " + FirmName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    public static byte[] getFirmwareData() {
        return firmwareBytes;
    }

    public static byte[] getFirmwareSizeBytes() {
        int firmwareSize;
        if (FirmwareUtil.firmwareBytes == null) {
            firmwareSize = 0;
        } else {
            firmwareSize = FirmwareUtil.firmwareBytes.length;
        }
        String firmwareSizeHex = HexUtil.decimalToHex(firmwareSize + "");
        firmwareSizeHex = HexUtil.padLeft(firmwareSizeHex, 8, "0");
        // Returns the ASCII text of eight hex digits, not binary: a 4096-byte image gives "1000",
        // padded to "00001000".
        return firmwareSizeHex.getBytes();
    }

    public static byte[] getFirmwareNameBytes() {
        return FirmwareUtil.firmwareName.getBytes();
    }

    public static int getFirmwareNameLength() {
        if (TextUtils.isEmpty(FirmwareUtil.firmwareName)) {
            return 0;
        }

        int ret = FirmwareUtil.firmwareName.length();
        // Caps the count at 30, while getFirmwareNameBytes still returns the whole name.
        return ret > 30 ? 30 : ret;
    }

    public static byte[] getAuthKey() {
        return authKey;
    }

    /**
     * Returns false only when the name is non-empty and equal to the stored one and the size is
     * non-zero and equal to the stored one.
     */
    public static boolean needsUpdate(int firmwareSize, String firmwareName) {
        if (TextUtils.isEmpty(firmwareName)
                || !firmwareName.equals(FirmwareUtil.firmwareName)) {
            return true;
        }
        if (firmwareSize == 0 || firmwareSize != FirmwareUtil.firmwareSize) {
            return true;
        }
        return false;
    }

    public static void setFirmware(String name, int size, byte[] firmwareBytes) {
        try {
            FirmwareUtil.firmwareName = name;
            FirmwareUtil.firmwareSize = size;
            FirmwareUtil.firmwareBytes = firmwareBytes;
        } catch (Exception e) {
            Log.e("setFermData", "updataFermData: " + e);
            e.printStackTrace();
        }

        LogUtil.logError("setFermData", " -- updataFrimData: " + (FirmwareUtil.firmwareBytes == null ? 0 : FirmwareUtil.firmwareBytes.length));
    }

    /**
     * Copies the first 16 decoded bytes; shorter or missing data returns false and leaves any
     * earlier key unchanged.
     */
    public static boolean updateAuthKey(int result, List<byte[]> responseDataList) {
        byte[] authKeyData = BleUtil.decodeGetFirmData(result, 0x17, responseDataList);
        if (authKeyData != null && authKeyData.length >= 16) {
            if (FirmwareUtil.authKey == null) {
                FirmwareUtil.authKey = new byte[16];
            }
            for (int i = 0; i < 16; i++) {
                FirmwareUtil.authKey[i] = authKeyData[i];
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps resultSum minus 7 bytes: resultSum 25 keeps 18, the amount parseFirmwareInfo reads.
     */
    public static boolean updateFrameData(int resultReceive, int resultSum, List<byte[]> responseDataList) {
        byte[] decodedData = BleUtil.decodeFirmData(resultReceive, resultSum, responseDataList);
        if (decodedData != null && resultSum >= 7 && decodedData.length >= resultSum - 7) {
            // A large enough buffer is reused, so bytes past the new payload keep earlier values.
            if (FirmwareUtil.firmwareData == null || FirmwareUtil.firmwareData.length < resultSum - 7) {
                FirmwareUtil.firmwareData = new byte[resultSum - 7];
            }
            for (int i = 0; i < resultSum - 7; i++) {
                FirmwareUtil.firmwareData[i] = decodedData[i];
            }
            return true;
        }
        return false;
    }
}
