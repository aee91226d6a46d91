/*
 * Drives MainActivity under Robolectric and checks what its controls produce: datagrams caught by
 * a BulbCatcher, stored preferences, started intents, dialogs, toasts, icons and the fragment in
 * the container. Robolectric's main looper is paused, so work the activity posts runs only when a
 * test idles it or draws frames. BulbCatcher, by contrast, waits in real time for datagrams sent
 * from any thread. Drawer items are answered through the dialogs they open.
 */
package com.bradetia.wifi.led.bulb.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.bradetia.wifi.led.bulb.BulbCatcher;
import com.bradetia.wifi.led.bulb.Frames;
import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.fragment.ColorFragment;
import com.bradetia.wifi.led.bulb.ui.fragment.MusicFragment;
import com.bradetia.wifi.led.bulb.ui.fragment.RGBFragment;
import com.google.android.material.navigation.NavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BulbCatcher bulb;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        bulb = new BulbCatcher();
        // Robolectric's MediaPlayer.create returns null for a sound it has no media info of.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.unlock),
                new ShadowMediaPlayer.MediaInfo(50, 0));
        // setup takes the activity through create, start, resume and visible, so its layout and
        // first fragment are ready before a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Frees port 8888; a socket left open would stop the next test's BulbCatcher from binding
        // it.
        bulb.close();
    }

    /**
     * Moves the paused main looper's clock on by ms and runs each task that falls due by then;
     * idle(0) runs only what is already due, such as a broadcast or a fragment commit.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsWithTheRgbScreenAndWhite() {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(shown instanceof RGBFragment);
        // Colour codes are nine digits, three a channel, so 255255255 is white.
        assertEquals("255255255", LocalPrefManager.getColorCode(activity));
    }

    @Test
    public void powerSwitchSendsOffThenOnAndTheStoredColourAtItsBrightness() throws Exception {
        SwitchCompat power = activity.findViewById(R.id.switch_on_off);
        // three digits a channel: a dim red, not black
        LocalPrefManager.setColorCode(activity, "005000000");
        LocalPrefManager.setBrightnessLevel(activity, "0.5");

        // The switch starts on, so its first click turns the bulb off with b and its second turns
        // it on with a.
        power.performClick();
        assertEquals("b", bulb.next());

        power.performClick();
        assertEquals("a", bulb.next());
        // mediaPlayer_on is the activity's switch-on sound; it can be created only because setUp
        // gave Robolectric media info for it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer_on).getState());
        // The colour arrives only after the looper idles. The stored red of 5 comes back as 128,
        // that is 255 at brightness 0.5, so the level follows the brightness and not the stored
        // channel value.
        idle(10);
        assertEquals("128000000", bulb.next());
    }

    @Test
    public void wifiButtonOpensTheSettingsAndABroadcastWithoutConnectionShowsWifiOff() {
        ImageButton wifi = activity.findViewById(R.id.img_btn_wifi);
        // Opening the wifi settings leaves the icon at wifi_on; only the broadcast below changes
        // it.
        wifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(R.mipmap.wifi_on, shadowOf(wifi.getDrawable()).getCreatedFromResId());

        // A CONNECTIVITY_ACTION that carries a wifi NetworkInfo in the DISCONNECTED state stands
        // for a lost connection.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(lost);
        // Robolectric delivers the broadcast through the main looper, so the receiver runs only on
        // this idle.
        idle(0);
        assertEquals(R.mipmap.wifi_off, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        assertEquals(" Wifi Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerButtonOpensAndClosesTheDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View button = activity.findViewById(R.id.btn_navigation_click);
        button.performClick();
        // The drawer slides by an animation that advances as frames are drawn; without one second
        // of frames, isDrawerOpen would still be false.
        Frames.draw(activity, 1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        button.performClick();
        Frames.draw(activity, 1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Picks the drawer item and answers YES in its dialog with the given text. */
    private void answerDrawerDialog(int item, String text) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the item as a tap on it would, which opens the item's input
        // dialog.
        navigation.getMenu().performIdentifierAction(item, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is found by walking its window's views rather than by id.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling 5 ms lets any send that the answer posts run before the test reads the bulb.
        idle(5);
    }

    private static EditText findEditText(View view) {
        // A depth-first search that returns the first EditText in child order, or null when the
        // tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newSsidIsRefusedWhenShortAndElseAnnouncedThenSent() throws Exception {
        // An empty name and a three-letter name are each refused, each with its own toast.
        answerDrawerDialog(R.id.menu_name_bubfi, "");
        assertEquals("no ssid entered", ShadowToast.getTextOfLatestToast());
        answerDrawerDialog(R.id.menu_name_bubfi, "abc");
        assertEquals("Enter at least 4 characters", ShadowToast.getTextOfLatestToast());
        // 200 ms of silence shows that neither refused name reached the bulb.
        bulb.assertNothingWithin(200);

        answerDrawerDialog(R.id.menu_name_bubfi, "MyBulb");
        // An accepted name is sent as two datagrams: the fixed code first, then the name itself.
        assertEquals("1000000005", bulb.next());
        assertEquals("MyBulb", bulb.next());
    }

    @Test
    public void newPasswordIsRefusedWhenShortAndElseAnnouncedThenSent() throws Exception {
        // Seven characters are one short of the eight the password needs.
        answerDrawerDialog(R.id.menu_password_bubfi, "secret1");
        assertEquals("Password should be atleast 8 characters", ShadowToast.getTextOfLatestToast());
        bulb.assertNothingWithin(200);

        answerDrawerDialog(R.id.menu_password_bubfi, "secret123");
        // As with the name, a fixed code goes before the password itself.
        assertEquals("1000000004", bulb.next());
        assertEquals("secret123", bulb.next());
    }

    @Test
    public void aboutOpensItsTextAndItsCloseButtonGoesBackToTheMainScreen() {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.menu_bubfi_about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutBubfiActivity.class.getName(), about.getComponent().getClassName());

        // The about activity is built from the very intent the menu item started.
        AboutBubfiActivity aboutActivity = Robolectric.buildActivity(AboutBubfiActivity.class, about).setup().get();
        TextView description = aboutActivity.findViewById(R.id.txt_desciption);
        assertTrue(description.getText().toString().startsWith("GLOWRA SMART BULB"));
        aboutActivity.findViewById(R.id.btn_close_bubfi_about).performClick();
        Intent back = shadowOf(aboutActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void emailUsOpensAChooserForAMailToTheFeedbackAddress() {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.email_us, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent sits inside the chooser as its EXTRA_INTENT, so the test unwraps it to
        // check the action and the mailto address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", "feedback@lamp-app.example", null), mail.getData());
    }

    @Test
    public void bottomMenuShowsEachScreen() {
        BottomNavigationViewEx bottom = activity.findViewById(R.id.bottom_navigation_view);
        // setSelectedItemId fires the menu's selection listener; the fragment transaction it
        // commits runs on the looper, so each check follows idle(0). The effects item shows
        // ColorFragment.
        bottom.setSelectedItemId(R.id.menu_music);
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof MusicFragment);
        bottom.setSelectedItemId(R.id.menu_effects);
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof ColorFragment);
        bottom.setSelectedItemId(R.id.menu_rgb);
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof RGBFragment);
    }

    @Test
    public void backAsksWhetherToCloseAndYesFinishes() {
        // Back only asks at first: the dialog shows and the activity is not finishing until YES is
        // clicked and the looper idles.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodShowsTheAppSettingsDialog() {
        activity.getAudioAndStoragePermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked));
        // The result is fed straight back with request code 10 and both results -1, which is
        // PackageManager.PERMISSION_DENIED. With no rationale to show, the denial counts as
        // permanent, and the activity that holds the app settings dialog is started.
        activity.onRequestPermissionsResult(10, asked, new int[] {-1, -1});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
    }
}
