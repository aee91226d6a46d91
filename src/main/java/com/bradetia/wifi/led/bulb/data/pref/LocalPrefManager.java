/*
 * Stores and reads the bulb's color code, brightness levels and random-on flag in one private
 * SharedPreferences file named by APPLICATION_ID. Public getters and setters pass a fixed key from
 * IPrefConst to private helpers. Each helper opens the file by name and either reads with a
 * default or writes through an editor finished with apply(). A setting must be read with the same
 * typed getter it was saved with, because a typed get of a value stored as another type throws
 * ClassCastException.
 */
package com.bradetia.wifi.led.bulb.data.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class LocalPrefManager implements IPrefConst {
    public static final String TAG = LocalPrefManager.class.getSimpleName();

    /**
     * The file name equals the key prefix, so the file is "com.bubfi.wifi.led.apmode" and every
     * key inside it starts with that same string.
     */
    public static final String SHARED_PREFS = APPLICATION_ID;

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after
     * already sees the new value.
     */
    private static void saveSetting(Context context, String key, String updatedValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, updatedValue);
        editor.apply();
    }

    /**
     * Stores a real boolean, so this key must be read back through getSettingBoolean and not
     * getSetting.
     */
    private static void saveSettingBoolean(Context context, String key, boolean updatedValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, updatedValue);
        editor.apply();
    }

    private static boolean getSettingBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    private static void saveArrayListString(Context context, String key, HashSet values) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    /**
     * Returns the stored set, or defaultValues when the key is absent; the raw Set type leaves the
     * element type unchecked at compile time.
     */
    private static Set getArrayListString(Context context, String key, HashSet defaultValues) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return settings.getStringSet(key, defaultValues);
    }

    private static int getIntSetting(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    private static String getSetting(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    private static void saveIntSetting(Context context, String key, int updatedValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, updatedValue);
        editor.apply();
    }

    private static long getLongSetting(Context context, String key, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    private static void saveLongSetting(Context context, String key, long updatedValue) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, updatedValue);
        editor.apply();
    }


    /**
     * The color code is kept as one string; getColorCode falls back to "255255255" when nothing
     * has been saved yet.
     */
    public static void setColorCode(Context context, String updatedColorCode) {
        saveSetting(context, KEY_COLOR_CODE, updatedColorCode);
    }

    public static String getColorCode(Context context) {
        return getSetting(context, KEY_COLOR_CODE, "255255255");
    }

    /**
     * Brightness is saved as a string, not a float, so callers must parse it; getBrightnessLevel
     * returns "0.5" when it is unset.
     */
    public static void setBrightnessLevel(Context context, String brightnessValue) {
        saveSetting(context, KEY_BRIGHTNESS, brightnessValue);
    }

    public static String getBrightnessLevel(Context context) {
        return getSetting(context, KEY_BRIGHTNESS, "0.5");
    }
    public static void setLowBrightnessLevel(Context context, String lowBrightness) {
        saveSetting(context, KEY_LOW_BRIGHTNESS, lowBrightness);
    }

    /**
     * Unlike the other getters, this one's default is an empty string, so a caller that parses the
     * result must handle the case where setLowBrightnessLevel was never called.
     */
    public static String getLowBrightnessLevel(Context context) {
        return getSetting(context, KEY_LOW_BRIGHTNESS, "");
    }

  /**
   * The Boolean argument is unboxed when passed to saveSettingBoolean, so passing null throws
   * NullPointerException.
   */
  public static void setRandomMusicOn(Context context, Boolean isRandomOn) {
        saveSettingBoolean(context, KEY_IS_RANDOM_ON_OFF, isRandomOn);
    }

    /**
     * Returns true when the flag has never been saved; the primitive result is boxed into a
     * Boolean.
     */
    public static Boolean getRandomMusicOn(Context context) {
        return getSettingBoolean(context, KEY_IS_RANDOM_ON_OFF, true);
    }
}
