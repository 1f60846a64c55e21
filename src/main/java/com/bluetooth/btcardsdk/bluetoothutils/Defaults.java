/*
 * Lookup tables that map a band number (1, 3 or 5) and a signal value to positive threshold or
 * loss numbers. levelBreaks and the three band value arrays have 19 entries each and are read in
 * parallel by index. Any edit must keep them the same length and order.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

public class Defaults {
    public static class SignalThresholds {
        public int band1 = 69;
        public int band3 = 56;
        public int band5 = 50;
    }

    public static int[] levelBreaks =  new int[]{10, 15, 20, 25, 30, 40, 50, 75, 100, 125, 150, 175, 200, 250, 300, 350, 400, 450, 500};
    public static int[] band1Values =  new int[]{ -64, -72, -74, -75, -75, -76, -77, -78, -79, -80, -81, -82, -82, -83, -84, -88, -89, -90, -95};
    public static int[] band3Values =  new int[]{ -53, -58, -62, -64, -65, -66, -69, -70, -71, -71, -72, -74, -75, -76, -77, -78, -78, -79, -80};
    public static int[] band5Values =  new int[]{ -44, -50, -54, -58, -60, -61, -62, -63, -64, -65, -66, -67, -68, -69, -70, -72, -73, -74, -75};

    /**
     * These match the field defaults of SignalThresholds.
     */
    public static int defaultBand1 = 69;
    public static int defaultBand3 = 56;
    public static int defaultBand5 = 50;
    public static int cutoffBand1 = -79;
    public static int cutoffBand3 = -77;
    public static int cutoffBand5 = -75;

    /**
     * Only the first seven entries are scanned, and absolute values are compared, so the sign of
     * signal does not matter. For band 3 and signal -65, entries 53, 58, 62, 64 and 65 are not
     * above 65 but 66 is, so the index is 4 and the result holds 75, 65 and 60. Any other band
     * keeps index 0, giving 64, 53 and 44.
     */
    public static SignalThresholds lookupThresholds(int band, int signal){
        SignalThresholds thresholds = new SignalThresholds();
        // Last index whose value does not exceed the signal; stays 0 for unknown bands
        int index = 0;
        for (int i = 0; i < 7; i++){
            if (band == 1) {
                if (Math.abs(band1Values[i]) > Math.abs(signal)){ break; }
            } else if (band == 3) {
                if (Math.abs(band3Values[i]) > Math.abs(signal)){ break; }
            } else if (band == 5) {
                if (Math.abs(band5Values[i]) > Math.abs(signal)){ break; }
            } else {
                continue;
            }
            index = i;
        }
        thresholds.band1= Math.abs(band1Values[index]);
        thresholds.band3= Math.abs(band3Values[index]);
        thresholds.band5= Math.abs(band5Values[index]);
        return thresholds;
    }

    /**
     * Unlike lookupThresholds, this compares signal with levelBreaks without taking its absolute
     * value. A signal of 60 passes the breaks up to 50, giving index 6, so band 1 gives 77. A
     * signal below 10 keeps index 0, one of 500 or more reaches index 18, and an unknown band
     * returns 0.
     */
    public static int lookupLoss(int band, int signal) {
        int loss = 0;
        // Last level break that is not above the signal
        int index = 0;
        for (int i = 0; i < levelBreaks.length; i++){
            if (levelBreaks[i] > signal) {
                break;
            }
            index = i;
        }

        if (band == 1) {
            loss = band1Values[index];
        } else if (band == 3) {
            loss = band3Values[index];
        } else if (band == 5) {
            loss = band5Values[index];
        }
        return Math.abs(loss);
    }
}
