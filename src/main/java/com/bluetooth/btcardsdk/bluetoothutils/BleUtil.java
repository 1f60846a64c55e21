/*
 * Holds the helpers that sit between the reader's Bluetooth packets and a set of native codec
 * methods, plus the small pieces of persisted state that these helpers read and write through
 * Prefs. Most encode paths follow the same steps: join a list of packets into one array, pass it
 * to a native method along with the device-ID bytes from getDeviceIdBytes, then cut the result
 * into 10-, 16- or 18-byte frames. parseAdvertisingData turns raw advertising bytes into a
 * ParsedAdData, and parseScanResult maps that onto ConnectOptions. The static isTimeSynced is set
 * by parseExpireDate and read by formatRemainingTime, isExpiredDate and isValidDate, so
 * parseExpireDate has to run first. Prefs.appContext must be set before any call that reaches
 * getDeviceIdBytes.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.content.Context;
import android.provider.Settings;

import app.model.CardData;
import app.model.ConnectOptions;
import app.model.ConnectionState;
import app.ble.util.LogUtil;
import app.prefs.PrefKeys;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleUtil {
    /**
     * One shared generator supplies the single-byte seeds used in getActivateCode and
     * getDeactivateCode.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Process-wide time of the last call that isCallTooFrequent accepted; it starts at 0, so the
     * first call always passes.
     */
    private static long lastCallTime = 0;
    /**
     * Filled lazily by getDeviceIdBytes and returned on every later call; because the field is
     * public and mutable, setting it to null makes the next call read ANDROID_ID again.
     */
    public static byte[] cachedIdBytes;
    /**
     * True when the last expiry date parsed was a real date or had year byte 99; false when its
     * month or day byte was zero, which switches the time checks to a seven-day window counted
     * from initStartTimeKey.
     */
    public static boolean isTimeSynced;

    // Keeps the last five call times; a stored time in the future blocks the call.
    public static boolean checkCallWindow() {
        // The log is stored as a five-element Long array under accessLogKey; a missing entry means
        // first use, so every slot starts at 0 (empty).
        Long[] slots = (Long[]) Prefs.getObject(PrefKeys.accessLogKey);
        if (slots == null) {
            slots = new Long[]{0L, 0L, 0L, 0L, 0L};
        }
        Long currentTime = System.currentTimeMillis();
        boolean isInValidWindow = true;
        boolean isWriteLog = false;
        if (slots != null) {
            // Slots are scanned in order and the scan stops at the first empty slot, which takes
            // the current time. Slots after that empty one are never compared, so only the filled
            // prefix can block a call.
            for (int i = 0; i < 5; i++) {
                if (slots[i] == 0) {
                    isInValidWindow = true;
                    slots[i] = currentTime;
                    isWriteLog = true;
                    break;
                } else if (slots[i] > currentTime) {
                    isInValidWindow = false;
                    break;
                }
            }
            // All five slots were full and none was in the future, so the oldest entry drops out
            // and now is appended: [t1,t2,t3,t4,t5] becomes [t2,t3,t4,t5,now].
            if (isInValidWindow && !isWriteLog) {
                slots[0] = slots[1];
                slots[1] = slots[2];
                slots[2] = slots[3];
                slots[3] = slots[4];
                slots[4] = System.currentTimeMillis();
            }
            // A rejected call leaves the stored log unchanged, so a future stamp keeps blocking
            // until the clock passes it.
            if (isInValidWindow) {
                Prefs.putObject(PrefKeys.accessLogKey, slots);
            }

        }
        return isInValidWindow;
    }

    /**
     * Returns true when less than 1000 ms have passed since the last accepted call, and only a
     * false result moves lastCallTime. Example: accepted at 0, then a call at 900 returns true,
     * and a call at 1500 returns false because it is measured from 0, not from 900.
     */
    public static boolean isCallTooFrequent() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastCallTime) < 1000) {
            return true;
        } else {
            lastCallTime = currentTime;
            return false;
        }
    }

    /**
     * Reads the flag that checkEndDate stores: true while the current time is at or before a
     * concrete end date, false when there is no end date. Defaults to false.
     */
    public static boolean isBeforeEndDate() {
        return Prefs.getBoolean2(PrefKeys.tokenEndUnlimitedKey, false);
    }

    public static void setBeforeEndDate(boolean status) {
        Prefs.putBoolean(PrefKeys.tokenEndUnlimitedKey, status);
    }

    /**
     * Reads the flag that checkStartDate stores: true only while the current time is earlier than
     * a concrete start date. Defaults to false.
     */
    public static boolean isBeforeStartDate() {
        return Prefs.getBoolean2(PrefKeys.tokenStartUnlimitedKey, false);
    }

    public static void setBeforeStartDate(boolean status) {
        Prefs.putBoolean(PrefKeys.tokenStartUnlimitedKey, status);
    }

    /**
     * Builds the decimal text of the signed byte and prefixes "0" whenever that value is below 10,
     * so 7 becomes "07" and 23 stays "23". Negative bytes are below 10 as well and also get the
     * prefix.
     */
    private static String padTwoDigits(byte value) {
        return Integer.valueOf("" + (int) value).intValue() < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    /**
     * Reads bytes 0 to 4 as year-in-century, month, day, hour and minute, and builds "20yy-MM-dd
     * HH:mm:00" with seconds fixed at 00. A year byte of 3 becomes "2003". The array needs at
     * least five bytes.
     */
    private static String buildDateString(byte[] dateBytes) {
        return "20" + padTwoDigits(dateBytes[0]) + "-" + padTwoDigits(dateBytes[1]) + "-" + padTwoDigits(dateBytes[2])
                + " " + padTwoDigits(dateBytes[3]) + ":" + padTwoDigits(dateBytes[4]) + ":00";
    }

    /**
     * Besides returning the parsed date, sets the persisted readerUnlimitedKey flag (via
     * setRandomFlag) and the static isTimeSynced. Parsing uses the default locale and time zone,
     * and the formatter is lenient by default, so a month or day of 00 rolls back into the
     * previous period instead of throwing.
     */
    public static Date parseExpireDate(byte[] dateBytes) throws ParseException {
        // 99 in the year byte or a zero month/day sets the unlimited flag
        if (dateBytes[0] == 99) {
            setRandomFlag(true);
            isTimeSynced = true;
        } else if (dateBytes[1] == 0 || dateBytes[2] == 0) {
            setRandomFlag(true);
            isTimeSynced = false;
        } else {
            setRandomFlag(false);
            isTimeSynced = true;
        }
        String dateStr = buildDateString(dateBytes);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
    }

    /**
     * The same sentinel bytes as parseExpireDate (year 99, or a zero month or day) mean there is
     * no start limit: the stored start string is cleared, the flag is set to false, and the method
     * reports the start as passed.
     */
    public static boolean checkStartDate(byte[] dateBytes) throws ParseException {
        if (dateBytes[0] == 99 || dateBytes[1] == 0 || dateBytes[2] == 0) {
            setBeforeStartDate(false);
            Prefs.putString(PrefKeys.tokenEnableStartKey, "");
            return true;
        }
        Long currentTime = System.currentTimeMillis();
        String dateStr = buildDateString(dateBytes);
        Prefs.putString(PrefKeys.tokenEnableStartKey, dateStr);
        Long startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr).getTime();
        // The flag is true while now is earlier than the start, and the return value is its
        // opposite; a start equal to now counts as already started.
        setBeforeStartDate(currentTime - startTime < 0L);
        return currentTime - startTime >= 0L;
    }

    /**
     * Here only a zero month or day means there is no end limit. A year byte of 99 is parsed as a
     * real date in 2099.
     */
    public static boolean checkEndDate(byte[] dateBytes) throws ParseException {
        if (dateBytes[1] != 0 && dateBytes[2] != 0) {
            Long currentTime = System.currentTimeMillis();
            String dateStr = buildDateString(dateBytes);
            Prefs.putString(PrefKeys.tokenEnableEndKey, dateStr);
            Long endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr).getTime();
            // The flag and the return value agree: both are true while now is at or before the
            // end, so equality still counts as valid.
            setBeforeEndDate(currentTime - endTime <= 0L);
            return currentTime - endTime <= 0L;
        }
        setBeforeEndDate(false);
        Prefs.putString(PrefKeys.tokenEnableEndKey, "");
        return true;
    }

    /**
     * Returns the whole array decoded by hexStringToBytes; an odd trailing character is ignored
     * and a non-hex pair throws NumberFormatException.
     */
    private static byte[] parseHexKey(String keyHex) {

        byte[] key = BleUtil.hexStringToBytes(keyHex);
        int keyLen = key.length;
        int blockCount = keyLen / 10;
        byte[] b = new byte[10];
        for (int i = 0; i < blockCount; i++) {
            for (int j = 0; j < 10; j++) {
                b[j] = key[i * 10 + j];
            }
        }
        return key;
    }

    /**
     * Accepts only a 50-character string that starts with "BTAN#", the shape getActivateCode
     * produces: the prefix, 42 hex characters (21 bytes), '#', and two XOR digits. Characters 5 to
     * 46 are decoded and the last three are dropped. Any other prefix or length returns null.
     */
    private static byte[] parseAuthBytes(String authHex) {
        if (authHex.startsWith("BTAN#")) {
            if (authHex.length() == 50) {
                return BleUtil.hexStringToBytes(authHex.substring(5, 50 - 3));
            }
        }
        return null;
    }

    /**
     * Treats the first five bytes of uid and of key as date fields for buildDateString. Returns
     * true only when DateValidator.isPast accepts the uid date and DateValidator.isFuture accepts
     * the key date.
     */
    private static boolean isWithinValidPeriod(CardData cardData) {
        if (!DateValidator.isPast(buildDateString(cardData.uid))) {
            return false;
        }
        if (DateValidator.isFuture(buildDateString(cardData.key))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a CardData whose flag reports the outcome. Flag 1 means the key or auth text could
     * not be used. Flag 0 means the native decoder succeeded, and then the decoded fields are
     * filled in. Flag 2 means decoding succeeded but the validity-period check failed. Any other
     * value is the status byte the decoder returned.
     */
    public static CardData decodeRemoteAuth(String keyHex, String authHex) {
        CardData cardData = new CardData();
        // The device-ID bytes go into the native decoder, so auth text decodes correctly only on
        // the device that produced the matching activation code.
        byte[] imei = getDeviceIdBytes();
        byte[] key = parseHexKey(keyHex);
        if (key == null) {
            cardData.flag = 1;
            return cardData;
        }
        int keyLen = key.length;
        byte[] authBytes = parseAuthBytes(authHex);
        if (authBytes == null) {
            cardData.flag = 1;
            return cardData;
        }
        // The decoded array must be longer than keyLen so the status byte can be read, and at
        // least 240 bytes long for the success layout below.
        byte[] decoded = decodeRemoteAuthData(imei, imei.length, key, key.length, authBytes, authBytes.length);
        int decodedLen = decoded.length;
        int blockCount = decodedLen / 10;
        int fullLen = blockCount * 10;
        int rest = decodedLen - fullLen;
        byte[] block = new byte[10];
        for (int i = 0; i < blockCount; i++) {
            for (int j = 0; j < 10; j++) {
                block[j] = decoded[i * 10 + j];
            }
        }
        if (rest > 0) {
            for (int i = 0; i < rest; i++) {
                block[i] = decoded[fullLen + i];
            }
        }
        // the status byte sits at the offset given by the key length
        if ((cardData.flag = decoded[keyLen]) == 0) {
            // Success layout: bytes 0 to 189 form 19 ten-byte packets, 190 to 191 a two-byte tail,
            // 192 to 197 uid, 198 to 203 key, 204 to 208 sectorData, 209 to 223 pin, and 224 to
            // 239 signature. This is the same 19 x 10 + 2 packet shape that buildSpecialPackets
            // and encodeInitPackets use.
            for (int i = 0; i < 19; i++) {
                byte[] packet = new byte[10];
                for (int j = 0; j < 10; j++) {
                    packet[j] = decoded[i * 10 + j];
                }
                cardData.blocks.add(packet);
            }
            byte[] lastPacket = {decoded[190], decoded[191]};
            cardData.blocks.add(lastPacket);
            for (int i = 0; i < 6; i++) {
                cardData.uid[i] = decoded[192 + i];
            }
            for (int i = 0; i < 6; i++) {
                cardData.key[i] = decoded[198 + i];
            }
            for (int i = 0; i < 5; i++) {
                cardData.sectorData[i] = decoded[204 + i];
            }
            for (int i = 0; i < 15; i++) {
                cardData.pin[i] = decoded[209 + i];
            }
            for (int i = 0; i < 16; i++) {
                cardData.signature[i] = decoded[224 + i];
            }
            // The period check runs only after uid and key are filled, because it reads its two
            // dates from those fields.
            if (!isWithinValidPeriod(cardData)) {
                cardData.flag = 2;
            }
        } else {
            cardData.flag = decoded[keyLen];
        }
        return cardData;
    }

    /**
     * Native methods bind to a loaded native library; calling any of them before the library is
     * registered throws UnsatisfiedLinkError. Every native method here takes each array together
     * with its length.
     */
    public static native byte[] decodeRemoteAuthData(byte[] imei, int imeiLen, byte[] key, int keyLen, byte[] authBytes, int authLen);

    public static native byte[] getPhoneCode(byte[] imei, int imeiLen, byte code);

    public static native byte[] getDeactivePhoneCode(byte[] imei, int imeiLen, byte code, byte[] contentData, int contentLen);

    public static native byte[] getTokenInfoByImei(byte[] imei, int imeiLen, byte[] akcData, int len);

    /**
     * Joins the packets in list order into one array and encodes it with the device-ID bytes. An
     * empty list passes a zero-length array with length 0.
     */
    public static byte[] buildTokenInfo(List<byte[]> packets) {
        int maxLen = 1;
        int totalLen = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            totalLen += len;
            if (len > maxLen) maxLen = len;
        }
        byte[] temp = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            for (int j = 0; j < len; j++) {
                temp[index] = packets.get(i)[j];
                index++;
            }
        }
        byte[] imeiData = getDeviceIdBytes();
        return getTokenInfoByImei(imeiData, imeiData.length, temp, totalLen);
    }

    public static native byte[] createSpecialDataByImei(byte[] imei, int imeiLen);

    /**
     * Splits the first 192 bytes of the native output into 19 ten-byte packets and a final
     * two-byte packet. A null native result returns null, and a shorter result throws
     * ArrayIndexOutOfBoundsException.
     */
    public static List<byte[]> buildSpecialPackets() {
        byte[] imeiData = getDeviceIdBytes();
        byte[] raw = createSpecialDataByImei(imeiData, imeiData.length);
        if (raw == null) {
            return null;
        }
        List<byte[]> packets = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < 19; i++) {
            byte[] packet = new byte[10];
            for (int j = 0; j < 10; j++) {
                packet[j] = raw[index];
                index++;
            }
            packets.add(packet);
        }
        // index is 190 here, so the last packet holds bytes 190 and 191.
        packets.add(new byte[]{raw[index], raw[index + 1]});
        return packets;
    }

    public static void setPrimaryListMode(boolean isPrimary) {
        Prefs.putBoolean(PrefKeys.primaryListModeKey, isPrimary);
    }

    /**
     * Defaults to true until saveScanDeviceList turns it off; getStoredKeyList uses it to choose
     * which stored list to return.
     */
    public static boolean isPrimaryListMode() {
        return Prefs.getBoolean2(PrefKeys.primaryListModeKey, true);
    }

    public static void markInitDone() {
        Prefs.putBoolean(PrefKeys.sendSmsFlagKey, true);
    }

    /**
     * Reads the flag that markInitDone sets; false until markInitDone has run at least once.
     */
    public static boolean isInitDone() {
        return Prefs.getBoolean2(PrefKeys.sendSmsFlagKey, false);
    }

    /**
     * Output length is header + payload + 2: the checksum byte and the tail byte come after the
     * payload. A 3-byte header with a 14-byte payload gives a 19-byte frame.
     */
    private static byte[] buildFramedPacket(byte[] header, byte[] payload, byte checksum, byte tail) {
        int totalLen = header.length + payload.length + 2;
        byte[] packet = new byte[totalLen];
        int idx = 0;

        for (int i = 0; i < header.length; i++) {
            packet[idx++] = header[i];
        }

        for (int i = 0; i < payload.length; i++) {
            packet[idx++] = payload[i];
        }
        packet[idx++] = checksum;
        packet[idx++] = tail;

        return packet;
    }

    /**
     * Copies exactly the first 32 bytes into three ten-byte frames and one two-byte frame; the
     * input must hold at least 32 bytes. The break when srcIndex reaches 32 is what stops the
     * two-byte frame from overflowing: its j=0 and j=1 steps take bytes 30 and 31.
     */
    public static List<byte[]> splitIntoPackets(byte[] fullData) {
        List<byte[]> packets = new ArrayList<>();
        int srcIndex = 0;

        for (int i = 0; i < 4; i++) {
            byte[] frame = (i == 3) ? new byte[2] : new byte[10];

            for (int j = 0; j < 10; j++) {
                frame[j] = fullData[srcIndex++];
                if (srcIndex >= 32) break;
            }
            packets.add(frame);
            if (srcIndex >= 32) break;
        }
        return packets;
    }

    /**
     * Cuts data into consecutive chunks of at most 10 bytes, with only the last one shorter. 25
     * bytes give 10, 10 and 5; an empty array gives an empty list.
     */
    public static List<byte[]> splitIntoTens(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        int len = data.length;
        int offset = 0;

        while (offset < len) {
            int copyLen = (len - offset > 10) ? 10 : (len - offset);
            byte[] chunk = new byte[copyLen];
            for (int i = 0; i < copyLen; i++) {
                chunk[i] = data[offset + i];
            }
            chunks.add(chunk);
            offset += copyLen;
        }
        return chunks;
    }

    /**
     * Gives the same result as splitIntoTens, worked out with division instead of a running
     * offset. 20 bytes give two chunks and no empty tail; 23 bytes give 10, 10 and 3.
     */
    public static List<byte[]> splitIntoChunks(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        int len = data.length;
        int blockCount = len / 10;
        int fullLen = blockCount * 10;
        int rest = len - fullLen;
        for (int i = 0; i < blockCount; i++) {
            byte[] chunk = new byte[10];
            for (int j = 0; j < 10; j++) {
                chunk[j] = data[i * 10 + j];
            }
            chunks.add(chunk);
        }
        if (rest > 0) {
            byte[] chunk = new byte[rest];
            for (int i = 0; i < rest; i++) {
                chunk[i] = data[fullLen + i];
            }
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Joins the packets, encodes them natively with the device ID and the normal flag, and returns
     * the first 192 encoded bytes as 19 ten-byte packets plus a two-byte packet.
     */
    public static List<byte[]> encodeInitPackets(List<byte[]> packets, boolean normal) {
        byte[] mobyData = getDeviceIdBytes();
        try {
            List<byte[]> out = new ArrayList<>();
            int maxLen = 1;
            int totalLen = 0;

            for (int i = 0; i < packets.size(); i++) {
                int len = packets.get(i).length;
                totalLen += len;
                if (len > maxLen) maxLen = len;
            }

            // When every packet is empty the method returns an empty list, not null.
            if (totalLen > 0) {
                byte[] content = new byte[totalLen];
                int idx = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] part = packets.get(i);
                    for (int j = 0; j < part.length; j++) {
                        content[idx++] = part[j];
                    }
                }
                byte[] encoded = encodeInitDataEx(content, content.length, mobyData, mobyData.length, normal);
                int index = 0;
                for (int i = 0; i < 19; i++) {
                    byte[] packet = new byte[10];
                    for (int j = 0; j < 10; j++) {
                        packet[j] = encoded[index + j];
                    }
                    index += 10;
                    out.add(packet);
                }
                byte[] lastPacket = new byte[2];
                for (int i = 0; i < 2; i++) {
                    lastPacket[i] = encoded[index + i];
                }
                out.add(lastPacket);
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static native byte[] encodeInitDataEx(byte[] data, int dataLen, byte[] imeiData, int imeiLen, boolean normal);

    /**
     * Encodes the joined packets and cuts the output into 16-byte pieces. The number of pieces
     * comes from the input length (totalLen / 16), not from the encoded length. Example: 40 input
     * bytes give 2 pieces, and any encoded bytes beyond 32 are not returned.
     */
    public static List<byte[]> encodeReaderPackets(List<byte[]> packets) {
        List<byte[]> out = null;
        try {
            out = new ArrayList<>();
            int maxLen = 1;
            int totalLen = 0;

            for (int i = 0; i < packets.size(); i++) {
                int len = packets.get(i).length;
                totalLen += len;
                if (len > maxLen) maxLen = len;
            }
            if (totalLen > 0) {
                byte[] content = new byte[totalLen];
                int idx = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] part = packets.get(i);
                    for (int j = 0; j < part.length; j++) {
                        content[idx++] = part[j];
                    }
                }
                byte[] encoded = encodeReaderData(content, content.length);
                for (int i = 0; i < (totalLen / 16); i++) {
                    byte[] pk = new byte[16];
                    for (int j = 0; j < 16; j++) {
                        pk[j] = encoded[i * 16 + j];

                    }
                    out.add(pk);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return out;
    }

    /**
     * Like encodeReaderPackets, but the encoder also takes the command version, the device ID,
     * readerData and isInit. Here the number of 16-byte pieces comes from the encoded length, so
     * 48 encoded bytes give 3 pieces and a partial tail below 16 bytes is dropped.
     */
    public static List<byte[]> encodeReaderPacketsForReader(int cmdVersion, List<byte[]> packets, int[] readerData, boolean isInit) {
        List<byte[]> out = null;
        try {
            out = new ArrayList<>();

            int totalLen = 0;
            for (int i = 0; i < packets.size(); i++) {
                int len = packets.get(i).length;
                totalLen += len;
            }
            if (totalLen > 0) {
                byte[] content = new byte[totalLen];
                int idx = 0;
                for (int i = 0; i < packets.size(); i++) {
                    byte[] part = packets.get(i);
                    for (int j = 0; j < part.length; j++) {
                        content[idx++] = part[j];
                    }
                }
                byte[] imei = getDeviceIdBytes();
                byte[] encoded = encodeReaderDataforReader(cmdVersion, content, content.length, imei, imei.length, readerData, isInit);
                // Logs the encoded bytes as hex through the error-level logger on every call.
                LogUtil.logError("encodeReaderData", BleUtil.bytesToHex(encoded));
                int len = encoded.length;
                for (int i = 0; i < (len / 16); i++) {
                    byte[] pk = new byte[16];
                    for (int j = 0; j < 16; j++) {
                        pk[j] = encoded[i * 16 + j];
                    }
                    out.add(pk);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return out;
    }

    public static native byte[] encodeReaderData(byte[] data, int dataLen);

    public static native byte[] encodeReaderDataforReader(int cmdVersion, byte[] data, int dataLen, byte[] imeiData, int imeiLen, int[] otherData, boolean isInit);

    /**
     * The caller supplies totalLen, which must be at least the sum of the packet lengths or an
     * ArrayIndexOutOfBoundsException follows. Any extra room stays zero.
     */
    public static byte[] concatPackets(List<byte[]> packets, int totalLen) {
        byte[] result = new byte[totalLen];
        int packetCount = packets.size();
        int index = 0;

        for (int i = 0; i < packetCount; i++) {
            byte[] currentPacket = packets.get(i);
            int segmentLen = packets.get(i).length;

            for (int j = 0; j < segmentLen; j++) {
                result[index++] = currentPacket[j];
            }
        }

        return result;
    }

    /**
     * Builds "BTAN#" + hex of the phone code + "#" + hex of the XOR of all its bytes. The phone
     * code is generated once and stored as a list under phoneCodeListKey; later calls reuse entry
     * 0, so the random seed only matters on the first call. Example: bytes {0x01,0x02,0x04} give
     * "BTAN#010204#07".
     */
    public static String getActivateCode() {
        byte[] mobyData = getDeviceIdBytes();
        int num = RANDOM.nextInt() & 0xFF;
        List codes = (List) Prefs.getObject(PrefKeys.phoneCodeListKey);
        if (codes == null) {
            codes = new ArrayList<>();
            codes.add(getPhoneCode(mobyData, mobyData.length, (byte) (num & 0xFF)));
            Prefs.putObject(PrefKeys.phoneCodeListKey, codes);
        }
        byte[] outbyte = (byte[]) codes.get(0);
        byte xor = outbyte[0];
        for (int i = 1; i < outbyte.length; i++) {
            xor ^= outbyte[i];
        }
        return "BTAN#" + BleUtil.bytesToHex(outbyte) + "#" + BleUtil.bytesToHex(new byte[]{xor});
    }

    public static String getDeactivateCode(List<byte[]> packets) {
        byte[] mobyData = getDeviceIdBytes();
        // 65535 is the default read back when nothing is stored. Values written here are masked to
        // 0 to 255, so this branch runs at most until a value has been stored.
        if (Prefs.getIntWithDefault(PrefKeys.phoneCodeKey, 65535) == 65535) {
            int stored = RANDOM.nextInt() & 0xFF;
            Prefs.putInt(PrefKeys.phoneCodeKey, stored);
        }
        // A fresh seed is drawn on every call, so repeated calls can return different codes for
        // the same packets.
        int num = RANDOM.nextInt() & 0xFF;
        List<byte[]> out = new ArrayList<>();
        int maxLen = 1;
        int totalLen = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            totalLen += len;
            if (len > maxLen) maxLen = len;
        }
        byte[] temp = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            for (int j = 0; j < len; j++) {
                temp[index] = packets.get(i)[j];
                index++;
            }
        }
        // The concatenated packet content is encoded into the code together with the device ID and
        // the seed.
        out.add(getDeactivePhoneCode(mobyData, mobyData.length, (byte) (num & 0xFF), temp, totalLen));

        byte[] outbyte = out.get(0);
        int len = outbyte.length;
        byte xor = outbyte[0];
        for (int i = 1; i < outbyte.length; i++) {
            xor ^= outbyte[i];
        }

        // Output format is "BTDA#" + uppercase hex + "#" + one XOR byte in hex, the same shape
        // getActivateCode uses with a different prefix.
        StringBuilder sb = new StringBuilder();
        sb.append("BTDA#");
        sb.append(BleUtil.bytesToHex(outbyte));
        sb.append("#");
        sb.append(BleUtil.bytesToHex(new byte[]{xor}));

        return sb.toString();
    }

    public static native byte[] getFirmRandomData(int code, byte seed);

    /**
     * Returns the first 20 bytes of the native output as two ten-byte packets; the native result
     * must hold at least 20 bytes.
     */
    public static List<byte[]> buildFirmRandomPackets(int code, byte seed) {
        List<byte[]> packets = new ArrayList<>();
        byte[] firmRandomData = getFirmRandomData(code, seed);
        int index = 0;
        for (int i = 0; i < 2; i++) {
            byte[] packet = new byte[10];
            for (int j = 0; j < 10; j++) {
                packet[j] = firmRandomData[index];
                index++;
            }
            packets.add(packet);
        }
        return packets;
    }

    public static native byte[] decodeGetFirmDataBytes(int code, byte[] firmData, int firmLen);

    public static native byte[] decodeFirmDataBytes(int code, byte[] firmData, int firmLen);

    /**
     * totalLen sizes the buffer and must cover the sum of the packet lengths; the whole buffer,
     * including any zero padding, goes to the decoder.
     */
    public static byte[] decodeFirmData(int code, int totalLen, List<byte[]> packets) {
        byte[] byteContent = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            for (int j = 0; j < packet.length; j++) {
                byteContent[index] = packet[j];
                index++;
            }

        }
        return decodeFirmDataBytes(code, byteContent, byteContent.length);
    }

    /**
     * Joins the packets into a totalLen buffer and passes that length to the native decoder;
     * packets longer than totalLen in total throw.
     */
    public static byte[] decodeGetFirmData(int code, int totalLen, List<byte[]> packets) {
        byte[] byteContent = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            for (int j = 0; j < packet.length; j++) {
                byteContent[index] = packet[j];
                index++;
            }
        }
        xorChecksum(byteContent, totalLen);
        return decodeGetFirmDataBytes(code, byteContent, totalLen);
    }


    /**
     * Returns false for null or for anything that does not decode to exactly 16 bytes, and true
     * once the bytes have been handed to the native registration. The length is checked after
     * decoding, so a 33-character string also passes with its last character ignored, while
     * non-hex text throws NumberFormatException.
     */
    public static boolean registerSdk(String hexData) {
        if (hexData == null) {
            return false;
        }
        byte[] authBytes = hexStringToBytes(hexData);
        if (authBytes.length != 16) {
            return false;
        }
        sdkRegister(authBytes, 16);
        return true;
    }

    public static native void sdkRegister(byte[] authBytes, int authLen);

    public static native void saveRandomData(byte[] data, int len);

    /**
     * Passes the whole array and its length to the native store.
     */
    public static void storeRandomData(byte[] data) {
        saveRandomData(data, data.length);
    }

    /**
     * Maps the advertising flags onto ConnectOptions. The flag bytes are signed, so a flagB of
     * 0x80 or higher is negative and fails every version check below; only the base fields are set
     * then.
     */
    public static ConnectOptions parseScanResult(ParsedAdData ad) {
        ConnectOptions result = new ConnectOptions();

        boolean enabled = true;
        result.option = ad.getFlagA();
        result.version = ad.getFlagB();
        result.subVersion = ad.getLength();

        // Bits 3 and 4 of flagA give lockMode; the mask keeps the result at 0 to 3 even when the
        // byte is negative and the shift sign-extends.
        result.lockMode = (ad.getFlagA() >> 3) & 0x03;
        result.name = ad.getCodeHex();
        result.selectable = true;
        // older readers have no open modes, but their swipes still mark the state
        result.connectionState = new ConnectionState();

        if (ad.getFlagB() >= 0x14) {
            // Bits 5 to 7 of flagA are the open-mode bits: 1 sets showToGo, 2 directConnect, 4
            // shakeToOpen. Example: flagA 0xA0 sign-extends, shifts to -3, and masks to 5, which
            // sets showToGo and shakeToOpen.
            int retryCode = (ad.getFlagA() >> 5) & 0x07;
            result.openModes = retryCode;
            ConnectionState state = new ConnectionState();
            if (retryCode != 0) {
                if ((retryCode & 0x01) == 0x01) {
                    state.showToGo = true;
                }
                if ((retryCode & 0x02) == 0x02) {
                    state.directConnect = true;
                }
                if ((retryCode & 0x04) == 0x04) {
                    state.shakeToOpen = true;
                }
            } else {
                state.showToGo = false;
                state.directConnect = false;
                state.shakeToOpen = false;
            }
            result.connectionState = state;
        }

        // Requires flagB of at least 0x15 and at least six manufacturer-data bytes, because flagC
        // is read only when the record has six or more.
        if (ad.getFlagB() >= 0x15 && ad.getLength() >= 0x06) {
            // Bit 7 of flagC clears selectable; bits 0 to 6 give a value in tenths. Example: flagC
            // 0x85 makes the reader unselectable, with value 5 and scale 0.5.
            int disableFlag = (ad.getFlagC() >> 7) & 0x01;
            if (disableFlag == 0x01) {
                enabled = false;
            }
            result.selectable = enabled;

            byte unit = (byte) (ad.getFlagA() & 0x03);
            int value = ad.getFlagC() & 0x7F;
            double scale = value / 10.0;
            result.scale = scale;

            // A value of 0 sets rssiLimit to 0. Otherwise bits 0 and 1 of flagA pick the first
            // lookupLoss argument (1, 3 or 5), always with value * 10, so value 5 looks up 50.
            // Unit 3 leaves rssiLimit unassigned here.
            if (value == 0) {
                result.rssiLimit = 0;
            } else {
                if (unit == 0) {
                    result.rssiLimit = Defaults.lookupLoss(1, value * 10);
                } else if (unit == 0x01) {
                    result.rssiLimit = Defaults.lookupLoss(3, value * 10);
                } else if (unit == 0x02) {
                    result.rssiLimit = Defaults.lookupLoss(5, value * 10);
                }
            }
        }

        // From flagB 0x20 upward, bit 2 of flagE becomes keyIndex and bit 0 of flagF becomes
        // offersService.
        if (ad.getFlagB() >= 0x20) {
            boolean verbose = false;
            int read_advertiser_address_type = (ad.getFlagE() >> 2) & 0x01;
            result.keyIndex = read_advertiser_address_type;
            int auto_read_nfc_card_type = ad.getFlagE();
            int debug_info = ad.getFlagF() & 0x01;
            if (debug_info == 0x01) {
                verbose = true;
            }
            result.offersService = verbose;
        }
        return result;
    }

    /**
     * Copies bytes up to the first zero byte, or to the end if there is none, casting each byte
     * straight to a char. Bytes 0x80 and above sign-extend into chars U+FF80 to U+FFFF. An empty
     * or all-zero input gives "".
     */
    public static String bytesToCString(byte[] bytes) {
        int length = 0;
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[bytes.length + 1];
        for (int ix = 0; ix < bytes.length; ++ix) {
            if (bytes[ix] != 0) {
                chars[length++] = (char) bytes[ix];
            } else {
                break;
            }
        }
        sb.append(chars, 0, length);
        return sb.toString();
    }

    /**
     * Walks the length-type-data records of a BLE advertisement, keeping the local name, any 16-
     * and 128-bit service UUIDs, and the first bytes of each manufacturer-specific (0xFF) record.
     * A null input gives a result with every field empty or zero. A non-null input needs at least
     * seven bytes, because getCodeBytes reads indexes 5 and 6 before the walk starts.
     */
    public static ParsedAdData parseAdvertisingData(byte[] advertisedData) {
        List<UUID> uuid = new ArrayList<>();
        String name = null;
        String codeHex = null;
        int length = 0;
        byte flagA = 0;
        byte flagB = 0;
        byte flagC = 0;
        byte flagD = 0;
        byte flagE = 0;
        byte flagF = 0;

        if (advertisedData == null) {
            return new ParsedAdData(uuid, name, codeHex, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
        byte[] codeBytes = BleUtil.getCodeBytes(advertisedData);
        codeHex = bytesToHexLower(codeBytes).trim();
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // The walk continues while more than two bytes remain. It also stops at a zero length, a
        // length above 100, or a record that runs past the end of the buffer.
        while (buffer.remaining() > 2) {
            // 1.获取Length字段(有效数据,从type字段到data字段)的长度
            int dataLength = buffer.get() & 0xff;
            if (dataLength == 0) {
                break;
            }
            if (dataLength > 0 && dataLength > 100) {
                break;
            }
            // 不够读到了结尾
            if (dataLength - 1 > buffer.remaining()) {
                break;
            }
            // 2.读取Type字段
            final byte type = buffer.get();
            switch (type) {
                case 0x09: {
                    try {
                        // The record length counts the type byte, so the name is dataLength - 1
                        // bytes long.
                        final byte[] bytes = new byte[dataLength - 1];
                        buffer.get(bytes);
                        name = new String(bytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: { // Complete list of 16-bit UUIDs
                    // dataLength still counts the type byte, so a record of length 5 reads two
                    // UUIDs and stops with 1 left over. Each 16-bit value is placed into the
                    // Bluetooth base UUID.
                    while (dataLength >= 2) {
                        uuid.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        dataLength -= 2;
                    }
                    break;
                }
                case 0x06: // Partial list of 128-bit service UUIDs
                case 0x07: { // Complete list of 128-bit service UUIDs
                    // The two 64-bit halves are read least significant first, matching the
                    // buffer's little-endian byte order: a record of length 17 yields one UUID.
                    while (dataLength >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuid.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    break;
                }
                case (byte) 0xFF: {
                    // length is the manufacturer-data size without the type byte, and a later 0xFF
                    // record overwrites the earlier values. flagA and flagB are always read; flagC
                    // to flagF only when there are at least six bytes.
                    length = dataLength - 1;
                    flagA = buffer.get();
                    flagB = buffer.get();
                    if (length >= 6) {
                        flagC = buffer.get();
                        flagD = buffer.get();
                        flagE = buffer.get();
                        flagF = buffer.get();
                    }
                    if (length > 2) {
                        try {
                            // Skips whatever manufacturer bytes remain after the ones read, so the
                            // next record starts at the right position.
                            for (int i = length >= 6 ? 6 : 2; i < length; i++) {
                                if (buffer.remaining() >= 1) {
                                    buffer.get();
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    try {// skip other data
                        // Moves the position past this record's data. The move happens only when
                        // the record ends strictly before the buffer limit.
                        int length2 = buffer.position() + dataLength - 1;
                        if (buffer.limit() > length2) {
                            ((Buffer) buffer).position(length2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        return new ParsedAdData(uuid, name, codeHex, length, flagA, flagB, flagC, flagD, flagE, flagF);
    }

    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
     * digits: {0x0A,0xF3} gives "0af3".
     */
    public static String bytesToHexLower(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toLowerCase();
    }

    /**
     * Returns the bytes at indexes 5 and 6 of the raw advertisement; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] getCodeBytes(byte[] remoteMoudelByte) {
        byte[] result = new byte[2];
        result[0] = remoteMoudelByte[0x05];
        result[1] = remoteMoudelByte[0x06];
        return result;
    }

    /**
     * Reads a big-endian 16-bit value with byte 16 as the high byte and byte 17 as the low byte.
     * Arrays shorter than 20 bytes return 0. Example: 0x01, 0x02 gives 258.
     */
    public static int getShortField(byte[] bytes) {
        if (bytes.length < 20) {
            return 0;
        }
        int high_byte = 16;
        int low_byte = 17;
        return (bytes[low_byte] & 0xFF) + ((bytes[high_byte] << 8) & 0xFF00);
    }

    /**
     * XORs every header byte and then every payload byte. The header must have at least one byte
     * because its first byte seeds the result.
     */
    public static byte xorAll(byte[] header, byte[] payload) {
        byte value = header[0];

        for (int i = 1; i < header.length; i++) {
            value ^= header[i];
        }

        for (byte b : payload) {
            value ^= b;
        }
        return value;
    }

    /**
     * XORs the first len bytes of data. Example: {0x12,0x34} with len 2 gives 0x26. With len 0 or
     * 1 the result is data[0], so data must not be empty.
     */
    public static byte xorChecksum(byte[] data, int len) {
        byte result = data[0];
        for (int i = 1; i < len; i++) {
            result ^= data[i];
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits with no separator: {0x0A,0xF3} gives "0AF3" and
     * an empty array gives "". The digits 0 to 9 are appended as ints, and only the letters come
     * from HEX_CODE.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
        char[] HEX_CODE = {'A', 'B', 'C', 'D', 'E', 'F'};
        for (int i = 0; i < bytes.length; i++) {
            if (((bytes[i] & 0xf0) >> 4) <= 9) {
                stringBuffer.append((bytes[i] & 0xf0) >> 4);
            } else {
                stringBuffer.append(HEX_CODE[((bytes[i] & 0xf0) >> 4) - 10]);
            }
            if ((bytes[i] & 0x0f) <= 9) {
                stringBuffer.append(bytes[i] & 0x0f);
            } else {
                stringBuffer.append(HEX_CODE[(bytes[i] & 0x0f) - 10]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Decodes each pair of characters as one byte; a trailing odd character is ignored and a
     * non-hex pair throws NumberFormatException. "FF" gives (byte)-1.
     */
    public static byte[] hexStringToBytes(String hexString) {
        int length = hexString.length() / 2;
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            int index = i * 2;
            String byteHex = hexString.substring(index, index + 2);
            result[i] = (byte) Integer.parseInt(byteHex, 16);
        }

        return result;
    }

    /**
     * Returns "" if decoding throws.
     */
    public static String bytesToUtf8(byte[] bytes) {
        String result = "";
        try {
            result = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a little-endian unsigned 16-bit value, with data[0] as the low byte, and returns it as
     * decimal text: {0x02,0x01} gives "258".
     */
    public static String toUint16String(byte[] data) {
        int result = (data[0] & 0x0FF) + (((data[1] << 8) & 0x0FF00));
        return result + "";
    }

    /**
     * Formats one byte as two uppercase hex digits, so 10 gives "0A".
     */
    public static String toHexByte(Byte value) {
        return String.format("%02x", value).toUpperCase();
    }

    /**
     * Value holder built by parseAdvertisingData. length is the size of the last manufacturer-data
     * record without its type byte, and 0 when there was none; the flag bytes are the first bytes
     * of that record and 0 when they were absent.
     */
    public static class ParsedAdData {

        private String localName;
        private String codeHex;
        private int length;
        private byte flagA;
        private byte flagB;
        private byte flagC;
        private byte flagD;
        private byte flagE;
        private byte flagF;

        public ParsedAdData(List<UUID> uuids, String localName, String codeHex, int length, byte flagA, byte flagB, byte flagC, byte flagD, byte flagE, byte flagF) {
            this.localName = localName;
            this.codeHex = codeHex;
            this.length = length;
            this.flagA = flagA;
            this.flagB = flagB;
            this.flagC = flagC;
            this.flagD = flagD;
            this.flagE = flagE;
            this.flagF = flagF;
        }

        public byte getFlagA() {
            return flagA;
        }

        public byte getFlagB() {
            return flagB;
        }

        public byte getFlagC() {
            return flagC;
        }

        public byte getFlagD() {
            return flagD;
        }

        public byte getFlagE() {
            return flagE;
        }

        public byte getFlagF() {
            return flagF;
        }

        public String getCodeHex() {
            return codeHex;
        }

        public int getLength() {
            return length;
        }

        public String getLocalName() {
            return localName;
        }


    }

    /**
     * Splits the first 40 bytes of the native output into pieces of 18, 18 and 4 bytes; a shorter
     * or null result throws.
     */
    public static List<byte[]> buildSeg3Packets() {
        byte[] seg3Data = new byte[18];
        byte[] imeiData = getDeviceIdBytes();

        byte[] raw = sendRandomDataSeg3(imeiData, imeiData.length);
        List<byte[]> segmentedData = new ArrayList<>();

        seg3Data = new byte[18];
        for (int i = 0; i < 18; i++) seg3Data[i] = raw[i];
        segmentedData.add(seg3Data);

        seg3Data = new byte[18];
        for (int i = 0; i < 18; i++) seg3Data[i] = raw[i + 18];
        segmentedData.add(seg3Data);

        seg3Data = new byte[4];
        for (int i = 0; i < 4; i++) seg3Data[i] = raw[36 + i];
        segmentedData.add(seg3Data);

        return segmentedData;
    }

    public static native byte[] sendRandomDataSeg3(byte[] imeiData, int len);

    // ANDROID_ID as raw chars, padded with '0' to at least 8 bytes
    private static byte[] getDeviceIdBytes() {
        // After the first call the ID is served from the cache, so ANDROID_ID is read once per
        // process unless cachedIdBytes is cleared.
        if (cachedIdBytes != null) {
            return cachedIdBytes;
        }
        // Needs Prefs.appContext to be set; the result depends on the device, so everything the
        // native code binds to it works only on this device.
        String deviceId = Settings.Secure.getString(Prefs.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        int length = deviceId.length();
        if (length < 8) {
            for (int idx = 0; idx < 8 - length; idx++) {
                deviceId += "0";
            }
            length = 8;
        }

        cachedIdBytes = new byte[length];
        for (int idx = 0; idx < length; ++idx) {
            // Each char is narrowed to its low 8 bits; a 5-character ID such as "abcde" becomes
            // the 8 bytes of "abcde000".
            cachedIdBytes[idx] = (byte) deviceId.charAt(idx);
        }
        return cachedIdBytes;
    }

    /**
     * Fills the template resource with days, hours and minutes, in that order. With isTimeSynced
     * the count runs to expireDate; otherwise it runs to the end of a seven-day window starting at
     * initStartTimeKey. Example: 90061 seconds gives 1 day, 1 hour, 1 minute. Negative totals give
     * negative parts, because integer division truncates toward zero. Any exception returns "".
     */
    public static String formatRemainingTime(Context context, int templateResId, Date expireDate) {
        String result;
        try {
            Long currentTimeMillis = System.currentTimeMillis();
            long totalSeconds;
            if (isTimeSynced) {
                Long expiryMillis = expireDate.getTime();
                totalSeconds = (expiryMillis - currentTimeMillis) / 1000L;
            } else {
                Long startMillis = Prefs.getLong2(PrefKeys.initStartTimeKey);
                // seven days in seconds, counted from the recorded start time
                totalSeconds = 604800L - (currentTimeMillis - startMillis) / 1000L;
            }

            int days = (int) (totalSeconds / 86400L);
            long secondsAfterDays = totalSeconds - days * 86400L;
            int hours = (int) (secondsAfterDays / 3600L);
            int minutes = (int) ((secondsAfterDays - hours * 3600) / 60L);

            String formatStr = context.getResources().getString(templateResId);
            Object[] params = new Object[]{days, hours, minutes};

            result = String.format(formatStr, params);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Returns the value stored under smsNumberKey, or "" when nothing has been stored.
     */
    public static String getStoredToken() {
        return Prefs.getStringWithDefault(PrefKeys.smsNumberKey, "");
    }

    public static void setStoredToken(String token) {
        Prefs.putString(PrefKeys.smsNumberKey, token);
    }

    /**
     * Returns true only for an even-length string made only of 0-9, A-F and a-f, so "0A1" is false
     * and the empty string is true.
     */
    public static boolean isHexString(String hexString) {
        char[] validHexChars = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
                'a', 'b', 'c', 'd', 'e', 'f'};

        int strLen = hexString.length();

        if ((strLen & 1) != 0) {
            return false;
        }

        for (int i = 0; i < strLen; i++) {
            char currentChar = hexString.charAt(i);
            boolean isMatch = false;

            for (int j = 0; j < validHexChars.length; j++) {
                if (currentChar == validHexChars[j]) {
                    isMatch = true;
                    break;
                }
            }

            if (!isMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the list stored under initDemoTokenKey while in primary mode, otherwise the one
     * under scanDeviceKey; either can be null if nothing was stored.
     */
    public static List getStoredKeyList() {
        if (isPrimaryListMode()) {
            return (List) Prefs.getObject(PrefKeys.initDemoTokenKey);

        }
        return (List) Prefs.getObject(PrefKeys.scanDeviceKey);
    }

    /**
     * The first save turns primary mode off, so from then on getStoredKeyList returns the saved
     * scan list until setPrimaryListMode(true) is called.
     */
    public static void saveScanDeviceList(List list) {
        if (isPrimaryListMode()) {
            setPrimaryListMode(false);
        }
        Prefs.putObject(PrefKeys.scanDeviceKey, list);
    }

    /**
     * Stores now as the start of the seven-day window used when isTimeSynced is false.
     */
    public static void recordCurrentTime() {
        Long currentTime = System.currentTimeMillis();
        Prefs.putLong(PrefKeys.initStartTimeKey, currentTime);
    }

    /**
     * Reads the int stored under inSwipedFlagKey, with 0 as the default.
     */
    public static int getStoredCounter() {
        return Prefs.getIntWithDefault(PrefKeys.inSwipedFlagKey, 0);
    }

    public static void setStoredCounter(int value) {
        Prefs.putInt(PrefKeys.inSwipedFlagKey, value);
    }

    /**
     * Same 18, 18 and 4-byte split as buildSeg3Packets, applied to a different native output.
     */
    public static List<byte[]> buildUnInitPackets() {
        byte[] seg3Data = new byte[18];
        byte[] imeiData = getDeviceIdBytes();

        byte[] raw = sendRandomDataunInit(imeiData, imeiData.length);
        List<byte[]> segmentedData = new ArrayList<>();

        seg3Data = new byte[18];
        for (int i = 0; i < 18; i++) seg3Data[i] = raw[i];
        segmentedData.add(seg3Data);

        seg3Data = new byte[18];
        for (int i = 0; i < 18; i++) seg3Data[i] = raw[i + 18];
        segmentedData.add(seg3Data);

        seg3Data = new byte[4];
        for (int i = 0; i < 4; i++) seg3Data[i] = raw[36 + i];
        segmentedData.add(seg3Data);

        return segmentedData;
    }

    public static native byte[] sendRandomDataunInit(byte[] imeiData, int len);

    /**
     * Joins the packets into a fixed 55-byte buffer: more than 55 bytes in total throws, and fewer
     * leave zeros at the end. All 55 bytes go to the decoder.
     */
    public static byte[] getFirmBytes(int code, List<byte[]> packets) {
        byte[] byteContent = new byte[55];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            for (int j = 0; j < packet.length; j++) {
                byteContent[index] = packet[j];
                index++;
            }

        }
        byte xor = xorChecksum(byteContent, 53);
        return decodeGetFirmDataBytes(code, byteContent, byteContent.length);
    }

    /**
     * Frames payload into 19-byte frames: header A0 13 with a sequence byte, 14 payload bytes, an
     * XOR byte, and a B0 tail. The first frame carries end, its bitwise complement and the first
     * 12 payload bytes. It is followed by (end - 12) / 14 full frames and one more frame if
     * anything is left over. Example: end 40 gives 3 frames; end 45 gives 4, and the last one
     * still reads 14 bytes, so the payload must hold 54.
     */
    public static List<byte[]> buildSequencedPackets(Context context, byte[] payload, int start, int end) {
        List<byte[]> result = new ArrayList<>();
        byte[] header = new byte[]{(byte) 0xA0, 0x13, 0x00};
        final int MAX_PAYLOAD = 14;
        final int FIRST_PAYLOAD = 12;
        final int MID_PAYLOAD = 14;

        int offset = 0;

        byte[] firstPayload = new byte[14];
        // end is cast to a byte, so only its low 8 bits are sent, while the frame count below uses
        // the full int.
        firstPayload[0] = (byte) end;
        firstPayload[1] = (byte) ~firstPayload[0];
        for (int i = 0; i < FIRST_PAYLOAD; i++) {
            firstPayload[2 + i] = payload[offset++];
        }

        // The checksum covers the header and the payload, not the B0 tail.
        byte chk = xorAll(header, firstPayload);
        byte[] frame = buildFramedPacket(header, firstPayload, chk, (byte) 0xB0);
        result.add(frame);

        end -= FIRST_PAYLOAD;
        int maxCount = end / MAX_PAYLOAD;
        end -= (MAX_PAYLOAD * maxCount);

        for (int i = 0; i < maxCount; i++) {

            header = new byte[]{(byte) 0xA0, 0x13, (byte) (i + 1)};
            byte[] payloadSeg = new byte[MID_PAYLOAD];

            for (int j = 0; j < MID_PAYLOAD; j++) {
                payloadSeg[j] = payload[offset++];
            }

            chk = xorAll(header, payloadSeg);
            frame = buildFramedPacket(header, payloadSeg, chk, (byte) 0xB0);
            result.add(frame);
        }

        if (end > 0) {
            header = new byte[]{(byte) 0xA0, 0x13, (byte) (maxCount + 1)};
            byte[] payloadSeg = new byte[MID_PAYLOAD];

            for (int i = 0; i < end; i++) {
                payloadSeg[i] = payload[offset++];
            }

            // This second loop fills the rest of the frame from further payload bytes, so the
            // final frame always consumes 14 payload bytes.
            for (int i = end; i < MID_PAYLOAD; i++) {
                payloadSeg[i] = payload[offset++];
            }

            chk = xorAll(header, payloadSeg);
            frame = buildFramedPacket(header, payloadSeg, chk, (byte) 0xB0);
            result.add(frame);
        }

        return result;
    }

    public static native byte[] encodeUpdataSendFirmData(int code, byte[] datas, int dataLen, byte[] imeiData);

    public static native byte[] encodeUpdataLastSendFirmData(int code, byte[] datas, int dataLen, byte[] imeiData);


    /**
     * Returns true while access is still within its window. When synced: now is before the expiry,
     * or the expiry is exactly time 0. When not synced: fewer than seven days have passed since
     * the recorded start. A missing start is recorded now, but this call still sees 0 and returns
     * true.
     */
    public static boolean isExpiredDate(Date expireDate) {
        Long currentTime = System.currentTimeMillis();
        if (isTimeSynced) {
            Long expiryTime = expireDate.getTime();
            return (currentTime - expiryTime < 0L || expiryTime == 0);
        } else {
            Long startTime = Prefs.getLong2(PrefKeys.initStartTimeKey);
            if (startTime == 0) {
                recordCurrentTime();
            }
            long isObsolete = (currentTime - startTime) / 1000;
            // seven days in seconds
            return isObsolete < 604800L || startTime == 0;
        }
    }

    /**
     * Unlike isExpiredDate, this has no exception for time 0. When synced it returns true only
     * while now is strictly before the expiry. When not synced and no start is recorded, the start
     * is saved, but this call measures from 0, so the result is false; later calls use the saved
     * time.
     */
    public static boolean isValidDate(Date expireDate) {
        Long currentTime = System.currentTimeMillis();
        if (isTimeSynced) {
            Long expiryTime = expireDate.getTime();
            return (currentTime - expiryTime < 0L);
        } else {
            Long startTime = Prefs.getLong2(PrefKeys.initStartTimeKey);
            if (startTime == 0) {
                recordCurrentTime();
            }
            long remainingSeconds = 604800L -
                    (currentTime - startTime) / 1000;
            return remainingSeconds > 0;
        }
    }

    /**
     * Reads the flag that parseExpireDate sets through setRandomFlag, with false as the default.
     */
    public static boolean isReaderUnlimited() {
        return Prefs.getBoolean2(PrefKeys.readerUnlimitedKey, false);
    }

    public static void setRandomFlag(boolean flag) {
        Prefs.putBoolean(PrefKeys.readerUnlimitedKey, flag);
    }

    public static native byte[] encodeUpdataSendFirmVer(int code, byte[] datas, int dataLen, byte[] imeiData);

    /**
     * These three wrappers pass their arguments straight to the matching native encoder and cut
     * the result into chunks of up to 10 bytes.
     */
    public static List<byte[]> encodeUpdateFirmVersion(int code, byte[] datas, int dataLen, byte[] imeiData) {
        return splitIntoTens(encodeUpdataSendFirmVer(code, datas, dataLen, imeiData));
    }

    public static List<byte[]> encodeUpdateFirmData(int code, byte[] datas, int dataLen, byte[] imeiData) {
        return splitIntoTens(encodeUpdataSendFirmData(code, datas, dataLen, imeiData));
    }

    public static List<byte[]> encodeLastFirmData(int code, byte[] datas, int dataLen, byte[] imeiData) {
        return splitIntoTens(encodeUpdataLastSendFirmData(code, datas, dataLen, imeiData));
    }

    public static native byte[] encodeReadyUpdataFirm(int code, int versionLen);

    /**
     * Logs the encoded bytes in hex at error level before splitting them into chunks of up to 10
     * bytes.
     */
    public static List<byte[]> buildReadyUpdatePackets(int code, int versionLen) {
        byte[] temp = encodeReadyUpdataFirm(code, versionLen);
        LogUtil.logError("getFrimDataEncoded", BleUtil.bytesToHex(temp));
        return splitIntoTens(temp);
    }

    public static native byte[] encodeGetFirmBytes(int code, byte[] mobyData, int mobyLen, byte[] datas, int dataLen);

    /**
     * Joins the packets, encodes them with the device ID, logs the result in hex, and returns
     * chunks of up to 10 bytes. An empty list encodes a zero-length array.
     */
    public static List<byte[]> encodeFirmData(int code, List<byte[]> packets) {
        byte[] mobyData = getDeviceIdBytes();
        int maxLen = 1;
        int totalLen = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            totalLen += len;
            if (len > maxLen) maxLen = len;
        }
        byte[] temp = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            for (int j = 0; j < len; j++) {
                temp[index] = packets.get(i)[j];
                index++;
            }
        }

        byte[] encoded = encodeGetFirmBytes(code, mobyData, mobyData.length, temp, temp.length);
        LogUtil.logError("getFrimDataEncoded", BleUtil.bytesToHex(encoded));
        return splitIntoTens(encoded);
    }

    public static native byte[] encodeSetFirmBytes(int code, byte[] mobyData, int mobyLen, byte[] datas, int dataLen, byte[] echo, int echoLen);

    /**
     * Same flow as encodeFirmData, with echo passed through to the encoder; echo must not be null
     * because its length is read.
     */
    public static List<byte[]> encodeSetFirmData(int code, List<byte[]> packets, byte[] echo) {
        byte[] mobyData = getDeviceIdBytes();

        int maxLen = 1;
        int totalLen = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            totalLen += len;
            if (len > maxLen) maxLen = len;
        }
        byte[] temp = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            for (int j = 0; j < len; j++) {
                temp[index] = packets.get(i)[j];
                index++;
            }
        }
        byte[] encoded = encodeSetFirmBytes(code, mobyData, mobyData.length, temp, temp.length, echo, echo.length);
        LogUtil.logError("setFrimDataEncoded", BleUtil.bytesToHex(encoded));
        return splitIntoTens(encoded);
    }

    public static native byte[] encodeGetOSDPFirmBytes(int code, byte[] mobyData, int mobyLen, byte[] datas, int dataLen);

    /**
     * Same join, encode, log and split flow as encodeFirmData, using the OSDP encoder.
     */
    public static List<byte[]> encodeOsdpFirmData(int code, List<byte[]> packets) {
        byte[] mobyData = getDeviceIdBytes();
        int maxLen = 1;
        int totalLen = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            totalLen += len;
            if (len > maxLen) maxLen = len;
        }
        byte[] temp = new byte[totalLen];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            int len = packets.get(i).length;
            for (int j = 0; j < len; j++) {
                temp[index] = packets.get(i)[j];
                index++;
            }
        }
        byte[] encoded = encodeGetOSDPFirmBytes(code, mobyData, mobyData.length, temp, temp.length);
        LogUtil.logError("getFrimDataEncoded", BleUtil.bytesToHex(encoded));
        return splitIntoTens(encoded);
    }

    public static native byte[] encodeSetOSDPFirmBytes(int type, byte[] content, int contentLen);

    /**
     * Encodes content directly, with no device ID and no joining step, then logs it and splits it
     * into chunks of up to 10 bytes.
     */
    public static List<byte[]> encodeSetOsdpData(int type, byte[] content) {
        byte[] encoded = encodeSetOSDPFirmBytes(type, content, content.length);
        LogUtil.logError("encodeSetOSDPFirmData", BleUtil.bytesToHex(encoded));
        return splitIntoTens(encoded);
    }

    // decodes only when the XOR of the first 53 bytes matches byte 53
    public static byte[] decodeFirmEchoData(int code, List<byte[]> packets) {
        // The buffer is fixed at 55 bytes, so packets totalling more than 55 bytes throw. Byte 53
        // holds the checksum, and byte 54 is passed on unchecked.
        byte[] byteContent = new byte[55];
        int index = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            for (int j = 0; j < packet.length; j++) {
                byteContent[index] = packet[j];
                index++;
            }

        }
        byte xor = xorChecksum(byteContent, 53);
        if (xor == byteContent[53]) {
            return decodeGetFirmDataBytes(code, byteContent, 55);
        } else {
            return null;
        }
    }

    /**
     * Hands the array and its full length to the native side; nothing is returned.
     */
    public static native void pushReaderRandomData(byte[] bytes, int length);

}
