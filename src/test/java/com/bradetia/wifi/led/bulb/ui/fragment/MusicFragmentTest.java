/*
 * Opens the music tab of MainActivity and checks, by the datagrams a BulbCatcher receives, how
 * MusicFragment turns sound into light. It covers a playing song through the Visualizer on its
 * output, the microphone through MediaRecorder.getMaxAmplitude, and beats through
 * BeatDetectorByFrequency. Songs are inserted into MediaStore, the Microphone shadow fakes the
 * recorder's level and a busy microphone, and ShadowVisualizerSource supplies FFT frames whose
 * bytes the test writes. Fragment fields are read by reflection. Real-time waits on the bulb cover
 * the fragment's background threads, while main looper idles cover its posted work.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradetia.wifi.led.bulb.BulbCatcher;
import com.bradetia.wifi.led.bulb.Frames;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicFragmentTest.Microphone.class)
public class MusicFragmentTest {

    /** The microphone's level, as MediaRecorder.getMaxAmplitude reads it. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * These fields are static because Robolectric makes a shadow for each recorder the
         * fragment creates. They are volatile because the test thread writes them while other
         * threads may read the level.
         */
        static volatile int level;
        static volatile boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }

        @Implementation
        protected void prepare() {
            if (busy) {
                // The explicit RuntimeException type argument lets this compile without a throws
                // clause, while the IOException itself is what leaves prepare.
                Microphone.<RuntimeException>raise(new IOException("the microphone is busy"));
            }
            super.prepare();
        }

        /** Throws what MediaRecorder.prepare declares and the shadow's prepare doesn't. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }

        /** As on a device, a recorder that never started can't be stopped. */
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
            super.stop();
        }
    }

    /** A dim blue: read two digits a channel, it would be black. */
    private static final String STORED = "000000005";

    private BulbCatcher bulb;
    private MainActivity activity;
    private MusicFragment fragment;

    @Before
    public void setUp() throws Exception {
        bulb = new BulbCatcher();
        // The static busy flag would otherwise carry over from the busy-microphone test.
        Microphone.busy = false;
        // The stored random-colour setting is cleared, so no test starts with it on.
        LocalPrefManager.setRandomMusicOn(RuntimeEnvironment.getApplication(), false);
        // Only First.mp3 gets media info: a 65000 ms duration that the player shows as 1:05.
        // Second.mp3 is only listed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(putSong("First.mp3")), new ShadowMediaPlayer.MediaInfo(65000, 0));
        putSong("Second.mp3");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // STORED is set after the activity starts; pausing and closing must send it back.
        LocalPrefManager.setColorCode(activity, STORED);
    }

    /** Puts a song in MediaStore; returns the path that MediaStore gives it. */
    private static String putSong(String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // The path is read back from the DATA column, because the media info is keyed on this
        // path.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @After
    public void tearDown() {
        bulb.close();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private void openMusic() {
        BottomNavigationViewEx bottom = activity.findViewById(R.id.bottom_navigation_view);
        bottom.setSelectedItemId(R.id.menu_music);
        // idle(0) runs the fragment transaction, so the fragment can be looked up.
        idle(0);
        fragment = (MusicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void playFirstSong() {
        openMusic();
        click(R.id.music_btn);
        ListView list = activity.findViewById(R.id.name_listview);
        // performItemClick needs a row view, which the adapter makes here for row 0, the first
        // song.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Gives the visualizer a device's capture size and the source of its next frames. */
    private static void listen(Visualizer visualizer, ShadowVisualizerSource source) {
        // The capture size can be changed only while the Visualizer is disabled; 1024 bytes give
        // 512 FFT bins.
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(1024);
        visualizer.setEnabled(true);
        shadowOf(visualizer).setSource(source);
    }

    /** Frames whose bytes the test sets; sampled at 44.1 kHz. */
    private static class ShadowVisualizerSource implements org.robolectric.shadows.ShadowVisualizer.VisualizerSource {
        byte[] frame = new byte[1024];

        @Override
        public int getSamplingRate() {
            // Visualizer reports sampling rates in milliHertz, so this is 44.1 kHz.
            return 44100000;
        }

        @Override
        public int getFft(byte[] fft) {
            // Copies only as many bytes as the requested buffer holds, which matches the 1024-byte
            // capture size set in listen.
            System.arraycopy(frame, 0, fft, 0, fft.length);
            return Visualizer.SUCCESS;
        }
    }

    @Test
    public void musicListsTheSongsWithStoragePermissionAndElseAsksForIt() {
        openMusic();
        // Without storage permission, the music button only asks for it.
        click(R.id.music_btn);
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.back_btn);
        click(R.id.music_btn);
        ListView list = activity.findViewById(R.id.name_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First.mp3", list.getAdapter().getItem(0));
        assertEquals("Second.mp3", list.getAdapter().getItem(1));

        // Closing and reopening the list still shows two songs, not the same songs twice.
        click(R.id.back_btn);
        click(R.id.music_btn);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aSongPlaysAndItsSoundDrivesTheLightUntilBack() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        playFirstSong();
        // The fragment's player and visualizer are taken by reflection, so the test can check
        // their state and feed frames.
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.visualizer_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mediaplayer_layout).getVisibility());
        assertEquals("1:05", ((TextView) activity.findViewById(R.id.totalduration_tv)).getText().toString());

        Visualizer visualizer = ReflectionHelpers.getField(fragment, "audioOutputVisualizer");
        ShadowVisualizerSource sound = new ShadowVisualizerSource();
        listen(visualizer, sound);
        // intensity (byte + 128) / 256: 0.75 is sent as it is, 0.42 as 0.2, 0.11 as 0.1
        byte[] levels = {64, -20, -100};
        String[] sent = {"000000191", "000000051", "000000026"};
        // 0.75, 0.2 and 0.1 of 255 give 191, 51 and 26, with 25.5 rounding up. They come in the
        // blue channel, the only non-zero channel of the stored colour.
        for (int i = 0; i < levels.length; i++) {
            // Only the frame's first byte is set; each triggered capture sends one datagram at
            // once, without idling.
            sound.frame[0] = levels[i];
            shadowOf(visualizer).triggerDataCapture();
            assertEquals(sent[i], bulb.next());
        }

        click(R.id.random_color_btn);
        // Random colours begin with full red. After a real 100 ms, the next capture sends that red
        // at 0.75, so the song's level now scales the random colour in place of the stored one.
        // The second click turns random colours off.
        assertEquals("255000000", bulb.next());
        Thread.sleep(100);
        sound.frame[0] = 64;
        shadowOf(visualizer).triggerDataCapture();
        assertEquals("191000000", bulb.next());
        click(R.id.random_color_btn);

        // stop_btn toggles pause: pausing sends STORED once the looper idles, and the next click
        // plays again.
        click(R.id.stop_btn);
        assertFalse(player.isPlaying());
        idle(5);
        assertEquals(STORED, bulb.next());
        click(R.id.stop_btn);
        assertTrue(player.isPlaying());

        SeekBar bar = activity.findViewById(R.id.skbr_musicplayer);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A drag from x 10 to the bar's middle, all at one event time, moves the thumb. The player
        // must then stand at progress times 1000 ms, so progress counts seconds.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? 10 : bar.getWidth() / 2f;
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        idle(0);
        assertTrue(bar.getProgress() > 0);
        assertEquals(bar.getProgress() * 1000, player.getCurrentPosition());

        // Back releases the player, whose shadow reaches END, and returns to the music button.
        click(R.id.back_btn);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.visualizer_layout).getVisibility());
    }

    @Test
    public void randomColoursCycleThroughSixColours() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        playFirstSong();
        Visualizer visualizer = ReflectionHelpers.getField(fragment, "audioOutputVisualizer");
        ShadowVisualizerSource sound = new ShadowVisualizerSource();
        listen(visualizer, sound);
        sound.frame[0] = 64;

        click(R.id.random_color_btn);
        assertEquals("255000000", bulb.next());
        // Each interrupt cuts the cycle's 3 s wait short: steps 2 and 3 send green and blue, 4 to 6
        // only pick the colour of the next captures.
        Thread cycle = ReflectionHelpers.getField(fragment, "random_new_thread");
        String[] sent = {"000255000", "000000255"};
        for (String colour : sent) {
            cycle.interrupt();
            assertEquals(colour, bulb.next());
        }
        // These later steps send nothing, so the test polls thread_int every 5 ms, for at most 3
        // s, until it holds the expected value; 1 after 6 shows the cycle wraps.
        for (int next : new int[] {5, 6, 1}) {
            cycle.interrupt();
            long end = System.currentTimeMillis() + 3000;
            while ((int) ReflectionHelpers.getField(fragment, "thread_int") != next) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        }
        Thread.sleep(50);
        // One capture then sends the colour the cycle holds now, at intensity 0.75.
        shadowOf(visualizer).triggerDataCapture();
        // step 6: (216,166,69) made vivid, at intensity 0.75
        assertEquals("191126000", bulb.next());
        click(R.id.random_color_btn);
    }

    @Test
    public void speakDrivesTheLightWithTheMicrophoneLevelUntilTheCross() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        openMusic();
        Microphone.level = 16384;
        click(R.id.recording_btn);
        idle(30);
        TextView scrolling = activity.findViewById(R.id.scrolltext);
        assertEquals(View.VISIBLE, scrolling.getVisibility());
        assertEquals("Say Something in Mic", scrolling.getText().toString());
        int scrollStart = scrolling.getScrollX();
        // ScrollTextView moves only while frames are drawn, so half a second of frames must change
        // its scroll position.
        Frames.draw(activity, 500);
        assertNotEquals(scrollStart, scrolling.getScrollX());
        MediaRecorder recorder = ReflectionHelpers.getField(fragment, "audiorecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // 16384 / 32767 is value 0.5
        bulb.await("000000128");
        Microphone.level = 1000;
        // 1000 / 32767 is about 0.03, yet what comes is 026, a tenth of 255, as with the
        // visualizer's low levels. await passes over the repeated sends until the expected one
        // arrives.
        bulb.await("000000026");

        click(R.id.cross_visualizer);
        // After the cross, levels still in flight are drained. 100 ms of idling then brings the
        // STORED restore, and 300 ms of silence shows the recording loop has stopped.
        bulb.drain(200);
        idle(100);
        assertEquals(STORED, bulb.next());
        bulb.assertNothingWithin(300);
    }

    @Test
    public void aBusyMicrophoneLeavesSpeakClosableAndReadyToTryAgain() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        openMusic();
        Microphone.busy = true;
        // With the shadow's prepare throwing, speak fails to start. The cross must still close it,
        // even though stop would throw on this recorder, which never recorded.
        click(R.id.recording_btn);
        idle(30);
        click(R.id.cross_visualizer);

        Microphone.busy = false;
        // A second try, with the microphone free, must reach the recording state.
        click(R.id.recording_btn);
        idle(30);
        MediaRecorder recorder = ReflectionHelpers.getField(fragment, "audiorecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        click(R.id.cross_visualizer);
    }

    @Test
    public void beatsSendTheStoredColourAtTheirBandsBrightness() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        playFirstSong();
        // Starting beat detection sends STORED first.
        fragment.detectbeat();
        assertEquals(STORED, bulb.next());

        Visualizer visualizer = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment, "beatDetectorByFrequency"), "visualizer");
        ShadowVisualizerSource sound = new ShadowVisualizerSource();
        listen(visualizer, sound);
        // bin k stands at k * 43 Hz: bins 1 to 5 are low, 6 to 92 mid, the rest high
        int[][] bands = {{1, 5}, {6, 92}, {93, 511}};
        // At 44.1 kHz and 1024 bytes, a bin is 44100 / 1024, about 43 Hz. Bin 5 is 215 Hz and bin
        // 6 is 258 Hz, on either side of 250; bin 92 is 3962 Hz and bin 93 is 4005 Hz, on either
        // side of 4000.
        String[] sent = {"000000013", "000000128", "000000255"};
        for (int band = 0; band < 3; band++) {
            Arrays.fill(sound.frame, (byte) 1);
            // Five frames of ones give every band a steady average, and they also push any earlier
            // spike's band above its new energy, so that band cannot fire again.
            for (int i = 0; i < 5; i++) {
                shadowOf(visualizer).triggerDataCapture();
            }
            // Both bytes of each of the band's bins, indices 2 * first to 2 * last + 1, are set to
            // 100. This lifts the band's energy far above 1.5 times its average, while the other
            // bands stay at or below theirs.
            Arrays.fill(sound.frame, 2 * bands[band][0], 2 * bands[band][1] + 2, (byte) 100);
            shadowOf(visualizer).triggerDataCapture();
            // A low beat sends 13, a mid beat 128 and a high beat 255, each in the blue channel
            // and as one datagram.
            assertEquals(sent[band], bulb.next());
        }
        // No other band fired, so nothing more comes.
        bulb.assertNothingWithin(300);
    }
}
