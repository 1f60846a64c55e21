/*
 * Bluetooth UUID constants. Most use the standard Bluetooth base UUID with a 16-bit value in the
 * first group, and one is a custom 128-bit UUID. serviceNames maps a few standard service and
 * characteristic UUID strings to readable names.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.UUID;

public class Uuids {
    /**
     * Keys are lowercase full UUID strings, and map lookups are case-sensitive, so callers must
     * use the same form as UUID.toString.
     */
    private static HashMap<String, String> serviceNames = new HashMap();
    public static String heartRateMeasureUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * The 16-bit value 0x2902 is the standard Client Characteristic Configuration descriptor,
     * written to turn on notifications for a characteristic such as heart rate measurement.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static UUID customUuid = UUID.fromString("78AC3450-ED53-76A3-5681-226F92DC61fB");

    public static ParcelUuid fullUuidMask;
    public static ParcelUuid serviceUuid3030;
    public static ParcelUuid serviceUuid3031;
    public static ParcelUuid serviceUuid3032;

    static {
        UUID.fromString("11223344-5566-7788-99AA-BBCCDDEEFF00");
        UUID.fromString("00004a5b-0000-1000-8000-00805f9b34fb");
        fullUuidMask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        // Services 0x3030, 0x3031 and 0x3032 in base UUID form, wrapped as ParcelUuid for Android
        // Bluetooth APIs.
        serviceUuid3030 = ParcelUuid.fromString("00003030-0000-1000-8000-00805f9b34fb");
        serviceUuid3031 = ParcelUuid.fromString("00003031-0000-1000-8000-00805f9b34fb");
        serviceUuid3032 = ParcelUuid.fromString("00003032-0000-1000-8000-00805f9b34fb");

        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        serviceNames.put(heartRateMeasureUuid, "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

}
