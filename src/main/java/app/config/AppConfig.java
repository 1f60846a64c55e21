/*
 * Holds app-wide preference keys, language and country codes, and the BTCard/Updata directory
 * path, which the static block works out and creates once when the class loads. The first-install
 * flag and authentication type are read and written through Prefs.
 */
package app.config;

import android.os.Build;
import android.os.Environment;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock.BluetoothAplication;

import java.io.File;
import java.io.IOException;

public class AppConfig {
    public static boolean initialized = false;
    public static String languageKey = "language";
    public static String chinaCountry = "CH";
    public static String taiwanCountry = "TW";
    public static boolean isFirstInstall() {
        // true is the fallback when the key has never been stored.
        return Prefs.getBoolean2(firstInstallKey, true);
    }
    public static String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    public static String updataPath = "";
    public static String englishLanguage = "en";
    public static String danishLanguage = "da";
    public static String germanLanguage = "de";
    public static String spanishLanguage = "es";
    public static String frenchLanguage = "fr";
    public static String swedishLanguage = "sv";
    public static String firstInstallKey = "FIRST_INSTALL";

    static {
        // Static fields initialize in text order, so externalStoragePath is set here. From Android
        // 11 (R) the directory sits under the app's external cache directory, below it under the
        // shared storage root; if getCanonicalPath throws, updataPath stays "" and no directory is
        // made.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                updataPath = BluetoothAplication.getAppContext().getExternalCacheDir().getCanonicalPath() + "/BTCard/Updata/";
            } else {
                updataPath = externalStoragePath + "/BTCard/Updata/";
            }
            File localFile = new File(updataPath);
            if (!localFile.exists())
                localFile.mkdirs();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String authTypeKey = "setting_auth_type";
    public static String getAuthType() {
        // Returns "0" when no type has been saved.
        return Prefs.getStringWithDefault(authTypeKey, "0");
    }

    public static void setAuthType(String type) {
        Prefs.putString(authTypeKey, type);
    }

    public static void setFirstInstall(boolean isShow) {
        Prefs.putBoolean(firstInstallKey, isShow);
    }
}
