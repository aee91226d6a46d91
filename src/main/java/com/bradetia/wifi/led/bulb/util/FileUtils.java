package com.bradetia.wifi.led.bulb.util;

import android.content.Context;

import com.bradetia.wifi.led.bulb.Constants;

import java.io.File;

public class FileUtils {

    /**
     * The file the microphone recorder writes to, in the app's own storage under
     * Constants.TEMP_AUDIO_FOLDER, whose folders are made here.
     */
    public static File getTempAudioPath(Context context) {
        File folder = new File(context.getFilesDir(), Constants.TEMP_AUDIO_FOLDER);
        folder.mkdirs();
        return new File(folder, "recording.3gp");
    }
}
