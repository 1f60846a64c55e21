/*
 * Keeps a process-wide stack of the app's activities and gives each subclass one creation order:
 * apply the saved language, inflate the layout, then call initView and initData. Activities join
 * the stack after that setup and leave it in onDestroy, so finishAll can close every open screen
 * at once. On resume and stop it turns Bluetooth scanning of the shared BluetoothLeService on or
 * off. The deciding factors are whether key data exists, whether the app is still in the
 * foreground, and the stored "run in background" preference.
 */
package com.bluetooth.lock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PrefKeys;
import com.bluetooth.btcardsdk.bluetoothutils.BleUtil;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothCardManager;
import com.bluetooth.btcardsdk.bluetoothutils.BluetoothLeService;
import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one stack is shared by every subclass in the process; only activities whose
     * shouldSetContentView returns true are ever pushed.
     */
    private static Stack<BaseActivity> activityStack = new Stack<BaseActivity>();
    public boolean created = false;
    BluetoothLeService bluetoothService = null;

    public abstract int getLayoutId();

    public abstract void initData();

    public abstract void initView();

    /**
     * A subclass that returns false skips the layout, both init hooks and registration on the
     * activity stack.
     */
    protected boolean shouldSetContentView() {
        return true;
    }

    /**
     * Returns true only when a running process has this package's name and IMPORTANCE_FOREGROUND;
     * a null process list counts as background.
     */
    public boolean isAppInForeground() {

        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                /* The application is now visible */
                return true;
            }
        }
        return false;

    }

    /**
     * Pops before finishing, so the stack is empty when the loop ends; the later onDestroy calls
     * then find nothing left to remove.
     */
    public void finishAll() {
        while (activityStack.size() != 0) {
            activityStack.pop().finish();
        }

    }

    public void startActivity(Class<?> clazz) {
        startActivityWithData(clazz, null);
    }

    /**
     * A non-null data object must implement Serializable or the cast throws ClassCastException; it
     * is read back under the extra key "data".
     */
    public void startActivityWithData(Class<?> clazz, Object data) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null)
            intent.putExtra("data", (Serializable) data);
        startActivity(intent);
    }


    /**
     * 设置语言
     */
    public void setLocale(String language) {
        Locale myLocale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Only the codes listed are matched, case-sensitively; anything else maps to English, e.g.
        // a default of "zh" falls through because only "CH" selects Simplified Chinese.
        Locale locale = language.equals("CH") ? Locale.SIMPLIFIED_CHINESE :
                language.equals("TW") ? Locale.TAIWAN :
                        language.equals("da") ? new Locale("da") :
                                language.equals("de") ? Locale.GERMAN :
                                        language.equals("es") ? new Locale("es") :
                                                language.equals("fr") ? Locale.FRENCH :
                                                        language.equals("sv") ? new Locale("sv") : Locale.ENGLISH;
        conf.locale = locale;
        // Runs from onCreate before setContentView, so the layout inflates with strings for the
        // chosen locale.
        res.updateConfiguration(conf, dm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        created = false;
        if (false) {
            setTheme(R.style.translate);
        }
        super.onCreate(savedInstanceState);
        // Uses the stored "language" preference, falling back to the device's current language
        // code.
        setLocale(Prefs.getStringWithDefault("language", Locale.getDefault().getLanguage()));
        if (shouldSetContentView()) {
            setContentView(getLayoutId());

            initView();

            initData();
            // Registered only after both init hooks return.
            activityStack.add(this);
        }

    }


    @Override
    protected void onDestroy() {
        activityStack.remove(this);
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothService = BluetoothCardManager.getInstance().bleService;
        // Key data comes from the service's packets when a service exists, otherwise from
        // BleUtil's stored key list; any non-null result counts as having keys.
        boolean hasKeyValues = (bluetoothService != null ? bluetoothService.getDataPackets() : BleUtil.getStoredKeyList()) != null;
        if (!hasKeyValues) {
            // Scanning is stopped even when no service exists; the availability flags can only be
            // cleared when one does.
            BluetoothCardManager.getInstance().stopScan();
            if (bluetoothService == null) return;
            bluetoothService.setAvailable(false);
            bluetoothService.setScanning(false);
        } else {
            if (bluetoothService == null) return;
            bluetoothService.setAvailable(true);
            bluetoothService.setScanning(true);
        }
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onStop() {
        super.onStop();
        // Scanning stops once the app is no longer in the foreground, unless "run in background"
        // is set.
        if (!Prefs.getBoolean2(PrefKeys.runKey, false) && !isAppInForeground()) {//APP进入后台停止扫描蓝牙
            BluetoothCardManager.getInstance().stopScan();
            if (bluetoothService != null) {
                bluetoothService.setAvailable(false);
                bluetoothService.setScanning(false);
            }
        }
    }
}
