/*
 * Relative folder paths for temporary media files, each built by appending a subfolder name to a
 * parent constant, so every path sits under the Temp root.
 */
package com.bradetia.wifi.led.bulb;

public class Constants {
    public  static final String TEMP_FOLDER = "Temp";
    public  static final String TEMP_VIDEO_FOLDER = TEMP_FOLDER + "/Videos";
    public  static final String TEMP_VIDEO_COMPRESS = TEMP_FOLDER + "/Compress";
    /**
     * Nested two levels, giving Temp/Videos/m3u8.
     */
    public  static final String TEMP_VIDEO_M3U8_FOLDER = TEMP_VIDEO_FOLDER + "/m3u8";
    public  static final String TEMP_AUDIO_FOLDER = TEMP_FOLDER + "/Audio";
    public  static final String TEMP_IMAGE_FOLDER = TEMP_FOLDER + "/Images";
    public  static final String TEMP_IMAGE_CROP_FOLDER = TEMP_IMAGE_FOLDER + "/crop";
    public  static final String TEMP_IMAGE_FOR_VIDEO_FOLDER = TEMP_FOLDER + "/ImagesToVideo";
}
