/*
 * Turns accelerometer readings into motion and shake callbacks on one ShakeListener, and vibrates
 * on triggerSwipe. Construction calls start, which registers for accelerometer events at game rate
 * and fetches the vibrator; stop unregisters. Events are ignored until setActive(true), and
 * setListener must be called first because the listener is called without a null check. Readings
 * at or above threshold raise onMotion and count toward onShake, while readings from 50 up to
 * threshold raise onMotion only.
 */
package app.callback;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import app.res.ResIdGroupD;
import app.ble.util.LogUtil;

import com.bluetooth.btcardsdk.bluetoothutils.CardReader;

public class ShakeDetector implements SensorEventListener {
    private Context context;
    public android.os.Vibrator vibrator;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeListener listener;

    public interface ShakeListener {
        void onSwipe(String tag);
        void onMotion(long timestamp);
        void onShake();
    }

    private boolean active = false;
    private float lastX, lastY, lastZ;
    private int shakeCount = 0;
    private long lastEventTime = 0, lastSampleTime = 0, shakeWindowStart = 0;
    private long threshold = 4000;
    private int[] history = new int[20];
    private int head = 0, size = 0;
    private float baseX = 0f, baseY = 0f;
    private CardReader cardReader;

    public ShakeDetector(Context context) {
        String imageUrl = "android.resource://com.bluetooth.btcardsdk/" + ResIdGroupD.value;
        this.context = context;
        start();
    }

    // ring buffer holding the last 20 readings
    private void pushReading(int value) {
        // The write slot is head+size wrapped into 0..19; once size is 20 the write lands on the
        // oldest entry at head and head advances, so head 19 wraps to 0.
        int idx = head + size;
        if (idx >= 20) idx = idx % 20;
        history[idx] = value;
        if (size < 20) size++;
        else if (head + 1 < 20) head++;
        else head = 0;
    }

    /**
     * Setting lastEventTime here makes a sensor event in the next 40 ms be dropped and measures
     * the next speed from this moment.
     */
    public void triggerSwipe(Lifecycle callback, String address) {
        lastEventTime = System.currentTimeMillis();
        listener.onMotion(lastEventTime);
        listener.onSwipe(address);
        vibrator.vibrate(200);
    }

    public void setActive(boolean active) { this.active = active; }
    public void reset() { }
    public void setThreshold(int threshold) { this.threshold = threshold; }
    public void setListener(ShakeListener listener) { this.listener = listener; }
    public void setCardReader(CardReader reader) { this.cardReader = reader; }

    public void start() {
        sensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        if (sensorManager != null) accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        vibrator = (android.os.Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
    }

    public void stop() { sensorManager.unregisterListener(this); }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!active) return;
        long now = System.currentTimeMillis();
        long diff = now - lastEventTime;
        // Dropped events leave lastEventTime unchanged, which also keeps diff at 40 or more in the
        // speed division.
        if (diff < 40) return;
        lastEventTime = now;

        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Roughly every 100 ms the base x and y are refreshed and, when a CardReader is set, its
        // orientation is pushed into history.
        if (now - lastSampleTime > 100) {
            lastSampleTime = now;
            float dx = x - baseX, dy = y - baseY;
            double len = Math.sqrt(dx * dx + dy * dy);
            double ratio = dy / len;
            // Rounding can push dy/len slightly past ±1, where acos would return NaN.
            if (ratio > 1.0) ratio = 1.0;
            else if (ratio < -1.0) ratio = -1.0;
            double angle = Math.acos(ratio);
            int deviceState = (dx < 0) ? -1 : (dx == 0) ? 0 : 1;
            if (cardReader != null) pushReading(cardReader.getOrientation());
            baseX = x; baseY = y;
        }

        float velX = x - lastX, velY = y - lastY, velZ = z - lastZ;
        lastX = x; lastY = y; lastZ = z;
        // The change between readings is divided by elapsed ms and scaled by 10000: a change of 20
        // over 50 ms gives 4000, the default threshold.
        double speed = Math.sqrt(velX * velX + velY * velY + velZ * velZ) / diff * 10000;

        if (speed >= threshold) {
            listener.onMotion(now);
            // A fast reading over 3000 ms after the window start opens a new window at count 0, so
            // onShake needs two more fast readings inside it.
            if (now - shakeWindowStart < 3000) shakeCount++;
            else { shakeCount = 0; shakeWindowStart = now; }
            LogUtil.logError("摇动次数", "当前maxTimeOpenDoor00--: " + shakeCount);
            if (shakeCount >= 2) {
                LogUtil.logError("摇动刷卡", "临界maxTimeOpenDoor11: " + shakeCount);
                shakeCount = 0;
                Log.e("平均速度", "===========log===================" + speed);
                shakeWindowStart = now;
                listener.onShake();
            }
        } else if (speed >= 50) listener.onMotion(now);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
