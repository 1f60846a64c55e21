/*
 * Static access to one SharedPreferences file named by prefsName, reached through appContext,
 * which must be assigned before any call. Typed getters and setters wrap the standard API. The
 * object methods store any Serializable value as Java serialization bytes encoded in Base64 text.
 * Every write uses commit, which writes to disk synchronously on the calling thread.
 */
package com.bluetooth.btcardsdk.bluetoothutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Prefs {
    private static String prefsName = "Constant";
    /**
     * Must be set before first use, because every method dereferences it without a null check.
     */
    public static Context appContext;

    static {
        new ArrayList<>();
    }

    public static <T> T getObject(String key) {
        return getObjectFromPrefs(prefsName, key);
    }

    /**
     * A missing key or a stored empty string returns null. Decoding or deserialization failures
     * are printed and also give null. The cast to T is unchecked, so a value of another type fails
     * with ClassCastException only where the caller assigns it. Mode 0 equals MODE_PRIVATE.
     */
    public static <T> T getObjectFromPrefs(String preferenceName, String key) {
        T obj = null;
        try {
            SharedPreferences prefs = appContext.getSharedPreferences(preferenceName, 0);
            byte b[] = null;
            String encodedObjectString = prefs.getString(key, "");
            if (encodedObjectString.length() == 0) {
                return null;
            }
            b = Base64.decode(encodedObjectString, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

            obj = (T)objectInputStream.readObject();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    public static <T> boolean putObject(String key, T obj) {
        return putObjectInPrefs(prefsName, key, obj);
    }

    public static <T> boolean putObjectInPrefs(String preferenceName, String key, T obj) {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // A null object is stored as an empty string, which getObjectFromPrefs reads back as
            // null.
            if(obj == null) {
                prefsEditor.putString(key, "");
                prefsEditor.commit();
                return true;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            // The object and everything it references must be Serializable. Otherwise writeObject
            // throws an IOException, and the method returns false without writing.
            objectOutputStream.writeObject(obj);

            // The Base64 DEFAULT flag inserts line breaks into long output. Decoding with the same
            // flag accepts them.
            prefsEditor.putString(key, new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)));
            prefsEditor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean getBoolean2(String key, boolean defaultValue) {
        return appContext.getSharedPreferences(prefsName, 0).getBoolean(key, defaultValue);
    }

    /**
     * A missing key returns 0. A key stored with another type throws ClassCastException from
     * SharedPreferences.
     */
    public static int getInt2(String key) {
        return appContext.getSharedPreferences(prefsName, 0).getInt(key, 0);
    }

    public static int getIntWithDefault(String key, int defaultValue) {
        return appContext.getSharedPreferences(prefsName, 0).getInt(key, defaultValue);
    }

    public static long getLong2(String key) {
        return appContext.getSharedPreferences(prefsName, 0).getLong(key, 0L);
    }

    /**
     * A missing key returns the empty string, while getStringWithDefault lets the caller choose
     * the fallback.
     */
    public static String getString2(String key) {
        return appContext.getSharedPreferences(prefsName, 0).getString(key, "");
    }

    public static String getStringWithDefault(String key, String defaultValue) {
        return appContext.getSharedPreferences(prefsName, 0).getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, 0).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Removing a key that is absent leaves the file unchanged, and the write still happens
     * synchronously.
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, 0).edit();
        editor.remove(key);
        editor.commit();
    }
}
