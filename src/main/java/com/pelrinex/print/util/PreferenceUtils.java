/*
 * Static wrappers over SharedPreferences that store and read typed values in named private
 * preference files opened through the BaseApplication singleton. Each put opens the named file,
 * writes one key and commits; each get reads one key and falls back to the given default. Other
 * objects are stored as Gson JSON strings by the Object overload and turned back into objects by
 * getObjectPreference with the wanted class. Overloads are chosen by the static type of the value,
 * so a value must be read back with the getter matching the type it was stored with.
 */
package com.pelrinex.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrinex.print.base.BaseApplication;
import com.google.gson.Gson;

import java.util.Set;

public class PreferenceUtils {

    public static void putPreference(String preferenceName, String key, int value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes; its
        // success flag is ignored.
        editor.commit();
    }

    public static void putPreference(String preferenceName, String key, String value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putPreference(String preferenceName, String key, boolean value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putPreference(String preferenceName, String key, long value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putPreference(String preferenceName, String key, Set<String> value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * A boxed Integer, Long or Boolean argument resolves to this Object overload rather than the
     * primitive ones, so it is stored as JSON text and can then be read only as a String or
     * through getObjectPreference.
     */
    public static void putPreference(String preferenceName, String key, Object value) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json = null;
        try {
            Gson gson = new Gson();
            // The object is turned into its JSON text, so it can only be read back as a String or
            // parsed into a class.
            json = gson.toJson(value);
        } catch (AssertionError e) {
            e.printStackTrace();
        } finally {
            // A failed serialization stores null under the key
            editor.putString(key, json);
            editor.commit();
        }
    }

    public static Set<String> getPreference(String preferenceName, String key, Set<String> defaultValue) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The returned set should not be modified, since SharedPreferences may return its own
        // instance.
        return sharedPreferences.getStringSet(key, defaultValue);
    }

    public static int getPreference(String preferenceName, String key, int defaultValue) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // The typed getters return the default only when the key is absent; a key stored with
        // another type makes the read throw ClassCastException.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static String getPreference(String preferenceName, String key, String defaultValue) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static boolean getPreference(String preferenceName, String key, boolean defaultValue) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static long getPreference(String preferenceName, String key, long defaultValue) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static <T> T getObjectPreference(String preferenceName, String key, Class<T> type) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, null);
        // A missing key gives null rather than a default; a stored value such as {"a":1} is parsed
        // into an instance of type whose field a is 1.
        return value != null ? new Gson().fromJson(value, type) : null;
    }

    public static void clearPreferences(String preferenceName) {
        BaseApplication context = BaseApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Removes every key in this one named file and commits; other preference files are
        // untouched.
        preferences.edit().clear().commit();
    }

}
