/*
 * Keeps timestamped RSSI samples for one Bluetooth device alongside scan bookkeeping, and serves a
 * smoothed RSSI. addSample appends a sample stamped with the current time; getSmoothedRssi
 * refreshes its cached value from computeAverage, which prunes samples older than 2000 ms and
 * averages the rest.
 */
package app.model;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignalTracker {

    public List<Sample> samples = new ArrayList<>();
    /**
     * -100 is the no-signal value; computeAverage also returns it when there are no samples or the
     * average truncates to zero.
     */
    public int lastRssi = -100;
    public BluetoothDevice device;
    public byte[] scanRecord;
    public int requestedInterval;
    /**
     * Scratch reference: addSample points it at the new sample and computeAverage reuses it as its
     * loop variable.
     */
    Sample current;
    public String name = "";
    public String address = "";
    public int interval = 0;
    public int missCount = 0;
    public int remaining = 0;
    public String swipeType = "";
    public boolean active = true;
    public boolean multipleNearby = false;
    public long lastReadTime = 0;
    /**
     * Volatile so a read of the field outside the synchronized methods sees the latest stored
     * value.
     */
    public volatile int smoothedRssi = -100;
    public ConnectionState connectionState;
    public ConnectOptions options;

    public class Sample {

        public long timestamp = 0;
        public int value = 0;
    }

    public void addSample(int value) {
        current = new Sample();
        current.value = value;
        current.timestamp = System.currentTimeMillis();
        samples.add(current);
    }

    /**
     * The samples list is copied, so the copy can be read while the scan thread adds to the
     * original; scanRecord is deep-copied and other.scanRecord must not be null.
     */
    public void copyFrom(SignalTracker other) {
        device = other.device;
        lastRssi = other.lastRssi;
        samples = new ArrayList<>(other.samples);
        options = other.options;
        connectionState = other.connectionState;
        address = other.address;
        name = other.name;
        swipeType = other.swipeType;
        requestedInterval = other.requestedInterval;
        remaining = other.remaining;
        interval = other.interval;
        missCount = other.missCount;
        active = other.active;
        multipleNearby = other.multipleNearby;
        scanRecord = new byte[other.scanRecord.length];
        System.arraycopy(other.scanRecord, 0, scanRecord, 0, other.scanRecord.length);
    }

    public synchronized int getSmoothedRssi() {
        // Calls within 200 ms of the last recompute return the cached value without touching
        // samples.
        if (System.currentTimeMillis() - lastReadTime > 200) {
            lastReadTime = System.currentTimeMillis();
            smoothedRssi = computeAverage();
            if (smoothedRssi == -100) {
                samples = new ArrayList<>();
            }
        }
        return smoothedRssi;
    }

    public synchronized int computeAverage() {
        int i = 0;
        try {
            for (Iterator<Sample> it = samples.iterator(); it.hasNext(); ) {
                current = it.next();
                // Stale samples are removed through the iterator so the loop does not fail with a
                // concurrent modification error; newer ones are summed.
                if (current != null && System.currentTimeMillis() - current.timestamp > 2000) {
                    it.remove();
                } else {
                    i += current.value;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Divides by the count left after pruning, truncating toward zero: samples -60 and -61
        // give -121/2 = -60; no samples give 0, reported as -100.
        int i2 = i / Math.max(samples.size(), 1);
        return i2 == 0 ? -100 : i2;
    }
}
