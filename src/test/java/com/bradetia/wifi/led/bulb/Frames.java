package com.bradetia.wifi.led.bulb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

/**
 * Draws the screen's frames, which Robolectric does not draw by itself: what moves as it is drawn,
 * a sliding drawer or scrolling text, moves with them.
 */
public final class Frames {

    private Frames() {
    }

    public static void draw(Activity activity, int ms) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int elapsed = 0; elapsed < ms; elapsed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
