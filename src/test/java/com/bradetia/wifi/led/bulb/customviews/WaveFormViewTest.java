/*
 * Renders a WaveFormView into a bitmap and checks whether its wave reaches the top fifth of the
 * view, which tells a tall wave from a low or flat one. Native graphics mode makes Robolectric
 * paint real pixels, so the bitmap can be read back.
 */
package com.bradetia.wifi.led.bulb.customviews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveFormViewTest {

    /** Whether the wave reaches the top fifth of the view. */
    private static boolean reachesTheTop(WaveFormView wave) {
        // The bitmap matches the 240 by 100 layout, and draw paints straight into it, so the
        // latest amplitude shows without any invalidation.
        Bitmap bitmap = Bitmap.createBitmap(240, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 240; x++) {
                // The bitmap starts fully transparent, so any pixel with alpha above zero was
                // painted by the wave.
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theWaveFollowsTheAmplitudeAndSettlesFlatWhenTheSongEnds() {
        WaveFormView wave = new WaveFormView(RuntimeEnvironment.getApplication(), null);
        wave.layout(0, 0, 240, 100);
        // The middle row is 50. At 0.2 the wave swings 10 px, over rows 40 to 60, and at 1 it
        // swings 50 px, so its crests reach row 0.
        wave.updateAmplitude(0.2f, true);
        assertFalse(reachesTheTop(wave));
        wave.updateAmplitude(1f, true);
        assertTrue(reachesTheTop(wave));
        wave.updateAmplitude(1f, false);
        assertFalse(reachesTheTop(wave));
    }
}
