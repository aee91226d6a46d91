/*
 * Robolectric tests that open MainActivity and check what its colour controls send to the bulb
 * (read through BulbCatcher.next), what they store in LocalPrefManager, and how they tint the bulb
 * image. Each test gets a fresh BulbCatcher in setUp, which tearDown closes. The main looper is
 * advanced by hand with idle, so UI work posted to the looper runs before the tint is checked.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.widget.ImageViewCompat;

import com.bradetia.wifi.led.bulb.BulbCatcher;
import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.customviews.ColorPicker;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RGBFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BulbCatcher bulb;

    @Before
    public void setUp() throws Exception {
        bulb = new BulbCatcher();
    }

    @After
    public void tearDown() {
        bulb.close();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertBulbTint(MainActivity activity, int color) {
        ImageView bulbImage = activity.findViewById(R.id.img_bulb);
        // PorterDuffColorFilter equality compares both colour and mode, so the tint must be
        // applied with SRC_ATOP as well as the right colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), bulbImage.getColorFilter());
    }

    @Test
    public void colourButtonsSendTheirColourAtTheSavedBrightnessAndStoreItAtFullStrength() throws Exception {
        LocalPrefManager.setBrightnessLevel(context, "0.4");
        MainActivity activity = open();
        int[][] buttons = {
                {R.id.btn_red, Color.RED}, {R.id.btn_green, Color.GREEN}, {R.id.btn_blue, Color.BLUE}, {R.id.btn_white, Color.WHITE}};
        // Each channel is 255 scaled by the saved 0.4 and written as three digits: 255 × 0.4 =
        // 102, giving "102000000" for red. White scales all three channels.
        String[] sent = {"102000000", "000102000", "000000102", "102102102"};
        // The stored code keeps the full 255 strength, so brightness is applied only to what is
        // sent.
        String[] stored = {"255000000", "000255000", "000000255", "255255255"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i][0]).performClick();
            assertEquals(sent[i], bulb.next());
            assertEquals(stored[i], LocalPrefManager.getColorCode(activity));
            // Advances the main looper 10 ms so posted UI updates run before the tint is checked.
            idle(10);
            assertBulbTint(activity, buttons[i][1]);
        }
    }

    private static void touch(ColorPicker picker, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        picker.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDragOnTheWheelSendsThePickedColourAtTheBrightnessAndATapSendsNothing() throws Exception {
        LocalPrefManager.setBrightnessLevel(context, "1.0");
        MainActivity activity = open();
        ColorPicker picker = activity.findViewById(R.id.color_picker);
        // The point is centre plus a quarter of the smaller side, to the right of centre, so it
        // falls inside the wheel but away from its centre.
        float x = picker.getWidth() / 2f + Math.min(picker.getWidth(), picker.getHeight()) / 4f;
        float y = picker.getHeight() / 2f;

        touch(picker, MotionEvent.ACTION_DOWN, x, y);
        touch(picker, MotionEvent.ACTION_UP, x, y);
        // A down and up with no move in between is a tap, and the test expects it to send nothing.
        bulb.assertNothingWithin(300);

        touch(picker, MotionEvent.ACTION_DOWN, x, y);
        int picked = picker.getColor();
        // ORing in 0xff000000 forces full alpha, so the comparison with white ignores the picked
        // colour's alpha.
        assertNotEquals(Color.WHITE, picked | 0xff000000);
        touch(picker, MotionEvent.ACTION_MOVE, x, y);
        // At brightness 1.0 the channels go out unscaled, each as three digits.
        assertEquals(String.format("%03d%03d%03d", Color.red(picked), Color.green(picked), Color.blue(picked)), bulb.next());
        idle(5);
        assertBulbTint(activity, picked);
        ImageView bubble = picker.getFlagView().findViewById(R.id.imageView);
        assertEquals(picked, ImageViewCompat.getImageTintList(bubble).getDefaultColor());
    }

    @Test
    public void brightnessBarSendsTheStoredColourAtItsBandAndKeepsIt() throws Exception {
        MainActivity activity = open();
        // The colour is stored after the activity opens, so the brightness change below must read
        // it from preferences.
        LocalPrefManager.setColorCode(activity, "255000000");
        SeekBar brightness = activity.findViewById(R.id.seekbar_brightness);
        // Progress 35 is expected to send red at 0.4 (255 × 0.4 = 102) and to save "0.4", not 35
        // itself.
        brightness.setProgress(35);
        assertEquals("102000000", bulb.next());
        assertEquals("0.4", LocalPrefManager.getBrightnessLevel(activity));

        SeekBar reopened = open().findViewById(R.id.seekbar_brightness);
        // A reopened activity sets the bar from the saved level, so it shows 39 rather than the 35
        // that was set.
        assertEquals(39, reopened.getProgress());
    }
}
