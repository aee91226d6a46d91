/*
 * Opens the effects tab of MainActivity, which shows ColorFragment, and checks how its swatches
 * and lighting modes drive the bulb by the datagrams a BulbCatcher receives. Brightness 0.5 is
 * stored before the activity starts, and the colour STORED once the tab is open; modes that end
 * must send the stored colour back. Posted steps run only when the main looper idles. The running
 * modes send from threads, so they are awaited in real time with bulb.next(ms) and drain.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bradetia.wifi.led.bulb.BulbCatcher;
import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.activity.MainActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColorFragmentTest {

    private static final String STORED = "200100000";

    private final Context context = RuntimeEnvironment.getApplication();
    private BulbCatcher bulb;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        bulb = new BulbCatcher();
        LocalPrefManager.setBrightnessLevel(context, "0.5");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        BottomNavigationViewEx bottom = activity.findViewById(R.id.bottom_navigation_view);
        bottom.setSelectedItemId(R.id.menu_effects);
        // idle(0) runs the fragment transaction, so ColorFragment's views exist before the tests
        // look them up.
        idle(0);
        LocalPrefManager.setColorCode(activity, STORED);
    }

    @After
    public void tearDown() {
        bulb.close();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each mode is a CompoundButton, so a click toggles it and isChecked tells whether it is on.
     */
    private CompoundButton mode(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void opensOnFlatColoursAndTheSegmentsSwitchThePanes() {
        // The flat colours pane shows first; the effect and flat_colors segments each show their
        // own pane and hide the other.
        View colours = activity.findViewById(R.id.color_layout);
        View modes = activity.findViewById(R.id.modes_layout);
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(View.GONE, modes.getVisibility());
        activity.findViewById(R.id.effect).performClick();
        assertEquals(View.GONE, colours.getVisibility());
        assertEquals(View.VISIBLE, modes.getVisibility());
        activity.findViewById(R.id.flat_colors).performClick();
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(View.GONE, modes.getVisibility());
    }

    private void assertSwatch(int swatch, String sent, String stored, int color) throws Exception {
        // The sent code must be the first datagram. The bulb image's tint is checked only after
        // idling 10 ms, so that posted work has run.
        activity.findViewById(swatch).performClick();
        assertEquals(sent, bulb.next());
        assertEquals(stored, LocalPrefManager.getColorCode(activity));
        idle(10);
        ImageView bulbImage = activity.findViewById(R.id.img_bulb);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_ATOP),
                bulbImage.getColorFilter());
    }

    /**
     * Each swatch sends its colour scaled by the stored value 0.5, with 127.5 rounding up to 128;
     * yellow's 255 and 220 become 128 and 110.
     */
    @Test
    public void swatchesSendTheirColourAtTheSavedBrightnessAndTintTheBulb() throws Exception {
        // yellow (255,220,0) at value 0.5, its full code stored
        assertSwatch(R.id.color_yellow, "128110000", "255220000", R.color.myyellow);
        // pink (255,2,42) made vivid, at value 0.5, and stored so
        assertSwatch(R.id.color_pink, "128000020", "128000020", R.color.mypink);
        // purple (160,32,240) made vivid, at value 0.5
        assertSwatch(R.id.color_purple, "078000128", "078000128", R.color.mypurple);
    }

    @Test
    public void staticModesSendTheirCodeTurnTheOthersOffAndRestoreTheStoredColour() throws Exception {
        int[] modes = {R.id.study_room, R.id.romantic_bedroom, R.id.street_lights};
        // street lights: (216,166,69) made vivid
        String[] codes = {"255255255", "200020020", "216143000"};
        // Each click turns on the next mode. The mode before it must uncheck itself and, after 10
        // ms, send STORED back before the new mode's own code arrives once 100 ms have passed.
        for (int i = 0; i < modes.length; i++) {
            mode(modes[i]).performClick();
            if (i > 0) {
                assertFalse(mode(modes[i - 1]).isChecked());
                idle(10);
                assertEquals(STORED, bulb.next());
            }
            idle(100);
            assertEquals(codes[i], bulb.next());
        }

        // Clicking the running street lights again turns them off, which also brings STORED back.
        mode(R.id.street_lights).performClick();
        idle(10);
        assertEquals(STORED, bulb.next());
    }

    /** Switches the running mode off: the stored colour comes last, and then nothing more. */
    private void assertStopsWhenSwitchedOff(int id) throws Exception {
        mode(id).performClick();
        idle(5);
        // drain returns the last datagram before a 700 ms quiet gap, so frames still in flight are
        // skipped and the restored colour must be the final one. The further 700 ms of silence
        // shows the mode's sender has stopped.
        assertEquals(LocalPrefManager.getColorCode(activity), bulb.drain(700));
        bulb.assertNothingWithin(700);
    }

    @Test
    public void partyNightCyclesSixColoursUntilSwitchedOff() throws Exception {
        mode(R.id.party_night).performClick();
        idle(50);
        // Seven reads, each within one second: six distinct colours, then red again, which shows
        // the cycle wraps.
        String[] cycle = {"255000000", "000255000", "000000255", "255000040", "175033000", "216143000", "255000000"};
        for (String colour : cycle) {
            assertEquals(colour, bulb.next(1000));
        }
        assertStopsWhenSwitchedOff(R.id.party_night);
    }

    /** Starts the police siren: its first frame is the dim red. */
    private void startPoliceSiren() throws Exception {
        mode(R.id.police_siren).performClick();
        idle(30);
        assertEquals("026000000", bulb.next(1000));
    }

    @Test
    public void policeSirenAlternatesDimAndFullRedUntilSwitchedOff() throws Exception {
        startPoliceSiren();
        // The siren swings between dim red 026 and full red 255.
        assertEquals("255000000", bulb.next(1000));
        assertEquals("026000000", bulb.next(1000));
        assertStopsWhenSwitchedOff(R.id.police_siren);
    }

    private static int red(String code) {
        // The first three digits of a code are its red channel.
        return Integer.parseInt(code.substring(0, 3));
    }

    /** Starts glowing in on a stored full red: its fade's first frame is one step down. */
    private void startGlowingIn() throws Exception {
        LocalPrefManager.setColorCode(activity, "255000000");
        mode(R.id.glowing_in).performClick();
        idle(60);
        assertEquals("252000000", bulb.next(1000));
    }

    @Test
    public void glowingInFadesTheStoredColourDown() throws Exception {
        startGlowingIn();
        // The next frame is lower again, so the fade goes on downwards.
        assertTrue(red(bulb.next(1000)) < 252);

        // another mode ends the fade: after the restore, its code comes last
        mode(R.id.study_room).performClick();
        idle(5);
        // After 5 ms the stored red is restored, and after a further 95 ms study room's white
        // follows. Silence after that shows the fade has ended.
        assertEquals("255000000", bulb.next());
        idle(95);
        assertEquals("255255255", bulb.drain(700));
        bulb.assertNothingWithin(700);
    }

    @Test
    public void glowingOutRampsUpFromItsSavedLowLevel() throws Exception {
        LocalPrefManager.setColorCode(activity, "255000000");
        mode(R.id.glowing_out).performClick();
        idle(60);
        // Glowing out starts from dim red 026 and stores it as the low brightness level; each
        // later frame must then rise above the one before.
        assertEquals("026000000", bulb.next(1000));
        assertEquals("026000000", LocalPrefManager.getLowBrightnessLevel(activity));
        String first = bulb.next(1000);
        String second = bulb.next(1000);
        assertTrue(red(first) > 26);
        assertTrue(red(second) > red(first));
        assertStopsWhenSwitchedOff(R.id.glowing_out);
    }

    @Test
    public void destroyingTheScreenStopsARunningMode() throws Exception {
        startPoliceSiren();
        // Taking the activity through to destroy must stop the siren's sender: once frames in
        // flight are drained, nothing more comes.
        controller.pause().stop().destroy();
        bulb.drain(600);
        bulb.assertNothingWithin(600);
    }

    @Test
    public void destroyingTheScreenEndsAGlowsFade() throws Exception {
        startGlowingIn();
        // Here not even a restore may come: nothing may reach the bulb for a second after destroy.
        controller.pause().stop().destroy();
        bulb.assertNothingWithin(1000);
    }
}
