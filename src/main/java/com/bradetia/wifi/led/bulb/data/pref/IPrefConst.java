/*
 * Defines the preference key strings, each built by appending a suffix straight onto
 * APPLICATION_ID with no separator.
 */
package com.bradetia.wifi.led.bulb.data.pref;

public interface IPrefConst {
    public static final String APPLICATION_ID = "com.bubfi.wifi.led" + ".apmode";

    String KEY_BRIGHTNESS = APPLICATION_ID+"key_brightness";
    String KEY_LOW_BRIGHTNESS = APPLICATION_ID+ "key_low_brightness";
    String KEY_COLOR_CODE = APPLICATION_ID + "color_code";
    String KEY_IS_RANDOM_ON_OFF = APPLICATION_ID+ "key_is_random_on_off";

}
