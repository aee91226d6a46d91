/*
 * Hosts the bulb remote screen: an on/off switch, a Wi-Fi status button, a side drawer and a
 * bottom bar that swaps three control fragments into one container. Commands here leave through
 * sendData as UDP text packets, and sendData chains its worker threads so packets go out in call
 * order, which the two-step SSID and password changes rely on. Colors travel as nine-digit strings
 * of three zero-padded channels, built by convertColor and kept in LocalPrefManager. When the
 * switch is turned on, it replays the stored color at the stored brightness. A connectivity
 * receiver, live only between onResume and onPause, keeps the Wi-Fi icon and is_wifi_on in step,
 * and public EasyPermissions helpers check and request permissions.
 */
package com.bradetia.wifi.led.bulb.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.fragment.ColorFragment;
import com.bradetia.wifi.led.bulb.ui.fragment.MusicFragment;
import com.bradetia.wifi.led.bulb.ui.fragment.RGBFragment;
import com.bradetia.wifi.led.bulb.ui.fragment.TabFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code shared by both permission requests below, so a result cannot tell which of the
     * two asked.
     */
    private final int RC_RECORD_STORAGE_PERMISSION = 10;
    private static final String TAG = MainActivity.class.getSimpleName();
    SwitchCompat switch_on_off;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    boolean isNavigationClicked;
    DrawerLayout drawer_layout;
    NavigationView navigation_view;
    WifiManager wifiManager;
    ImageButton img_btn_wifi, btn_navigation_click;
    Toolbar toolbar;
    boolean is_wifi_on;
    String new_ssid;
    /**
     * Thread of the most recent sendData call; the next call joins on it so packets leave in
     * order. It is read and replaced on the main thread, where every shown caller runs.
     */
    Thread r_thread;
    String new_password;
    /**
     * One-letter on and off commands sent by the switch; the other strings are scratch results
     * that each convertColor call overwrites.
     */
    String f_off = "b", f_on = "a", colorString, redString, greenString, blueString;
    int color, red, green, blue;
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on that thread too.
     */
    Handler handler = new Handler();
    MediaPlayer mediaPlayer_on, mediaPlayer_off;
    public boolean isThisFirstTime = true;
    public ImageView img_bulb;
    /**
     * Reused buffer for hue, saturation and value of the replayed color; initData allocates it and
     * the switch handler overwrites it on each switch-on.
     */
    float[] Hsv;
    /**
     * Last result of check_connection_status: "wifi", "mobile data" or empty.
     */
    String wifi_check = "";
    BottomNavigationViewEx bottom_navigation_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        initUI();
        // Must follow initUI, which looks up the switch this listener is attached to.
        onSwitchClickListener();
        setDrawerAndListener();
        navigation_view.setCheckedItem(R.id.menu_rgb);
        // The RGB fragment is shown first and the drawer marks the matching item; like every later
        // swap, it is added to the back stack under TAG.
        replaceFragment(R.id.containerView, RGBFragment.getInstance(), RGBFragment.class.getSimpleName(), TAG);
        // Resets the stored color on each creation to a nine-digit code that the switch handler
        // reads back as red, green and blue all 255. Switching on therefore replays full white
        // until another code is stored.
        LocalPrefManager.setColorCode(this.getActivity(), "255255255");
    }

    /**
     * Handles connectivity broadcasts. A connected network turns the icon on only when
     * check_connection_status finds Wi-Fi connected; a connected mobile network leaves is_wifi_on
     * and the icon as they were. Any disconnect turns both off and shows a toast.
     */
    private BroadcastReceiver mWifiConnectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {

            try {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                // If the broadcast carries no network info, this throws, and the catch below logs
                // it and drops the broadcast.
                boolean isWifiConnected = currentNetworkInfo.isConnected();

                if (isWifiConnected) {
                    String switchCaseString = check_connection_status();
                    if (switchCaseString.contains("wifi")) {
                        is_wifi_on = true;
                        img_btn_wifi.setImageResource(R.mipmap.wifi_on);
                    }
                } else {
                    is_wifi_on = false;
                    img_btn_wifi.setImageResource(R.mipmap.wifi_off);
                    Toast.makeText(getApplicationContext(), " Wifi Disconnected", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the icon only updates while the screen is in
        // front. The two calls must stay paired, because unregisterReceiver throws for a receiver
        // that is not registered.
        registerReceiver(mWifiConnectionStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mWifiConnectionStatusReceiver);
    }

    private void onSwitchClickListener() {
        // Checking sends the on command and plays the sound, then 10 ms later sends the stored
        // color at the stored brightness. Unchecking plays the sound and sends the off command.
        // Because sendData chains its threads, the color packet never overtakes the on packet.
        switch_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    sendData(f_on);
                    mediaPlayer_on.start();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            String colorCode = LocalPrefManager.getColorCode(getActivity());
                            // The stored code needs at least nine digits, three per channel, or
                            // substring throws. For "255128000" the parts parse to 255, 128 and 0.
                            String realstring_red = colorCode.substring(0, 3);
                            String realstring_green = colorCode.substring(3, 6);
                            String realstring_blue = colorCode.substring(6, 9);

                            color = Color.rgb(Integer.parseInt(realstring_red), Integer.parseInt(realstring_green), Integer.parseInt(realstring_blue));
                            // Only the hue and saturation from this conversion are kept; the value
                            // is replaced below by the stored brightness.
                            Color.colorToHSV(color, Hsv);

                            String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                            // Maps the stored brightness text to the HSV value by substring match,
                            // tried from 0.1 upward. If none matches, the color keeps its own
                            // value. For example, white at "0.5" becomes a gray with each channel
                            // at about half.
                            if (brightnessLevel.contains("0.1")) {
                                Hsv[2] = 0.1f;
                            } else if (brightnessLevel.contains("0.2")) {
                                Hsv[2] = 0.2f;
                            } else if (brightnessLevel.contains("0.3")) {
                                Hsv[2] = 0.3f;
                            } else if (brightnessLevel.contains("0.4")) {
                                Hsv[2] = 0.4f;
                            } else if (brightnessLevel.contains("0.5")) {
                                Hsv[2] = 0.5f;
                            } else if (brightnessLevel.contains("0.6")) {
                                Hsv[2] = 0.6f;
                            } else if (brightnessLevel.contains("0.7")) {
                                Hsv[2] = 0.7f;
                            } else if (brightnessLevel.contains("0.8")) {
                                Hsv[2] = 0.8f;
                            } else if (brightnessLevel.contains("0.9")) {
                                Hsv[2] = 0.9f;
                            } else if (brightnessLevel.contains("1.0")) {
                                Hsv[2] = 1.0f;
                            }

                            color = Color.HSVToColor(Hsv);
                            // Converted back to RGB and sent in the nine-digit form from
                            // convertColor.
                            sendData(convertColor(color));
                        }
                    }, 10);
                } else {
                    mediaPlayer_off.start();
                    sendData(f_off);
                }
            }
        });
    }

    /**
     * Toggles the drawer on each tap of the navigation button. isNavigationClicked records whether
     * the last tap opened or closed it; the drawer itself is not asked.
     */
    private void onNavigationClickListener() {
        if (!isNavigationClicked) {
            isNavigationClicked = true;
            drawer_layout.openDrawer(Gravity.LEFT);
        } else {
            isNavigationClicked = false;
            drawer_layout.closeDrawers();
        }
    }

    /**
     * Dispatches taps on the navigation and Wi-Fi buttons by view id; any other id does nothing.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_navigation_click:
                onNavigationClickListener();
                break;
            case R.id.img_btn_wifi:
                openWifiSetting();
                break;
        }
    }

    /**
     * Shows the Wi-Fi icon as on, switches Wi-Fi on if it is off, then opens the system Wi-Fi
     * settings so a network can be chosen. Without a WifiManager, only the icon changes.
     */
    private void openWifiSetting() {
        img_btn_wifi.setImageResource(R.mipmap.wifi_on);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Swaps a fresh TabFragment into the container without a back stack entry, keeping the manager
     * and transaction in fields.
     */
    private void loadFragment() {
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();
    }

    private void setDrawerAndListener() {

        // Each bottom item puts its fragment's shared instance into the container, tagged by class
        // name and added to the back stack under TAG. Returning true, for any id, lets the bar
        // show the tapped item as selected.
        bottom_navigation_view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_rgb:
                        Log.d(TAG, "menu_rgb");
                        replaceFragment(R.id.containerView, RGBFragment.getInstance(), RGBFragment.class.getSimpleName(), TAG);
                        break;

                    case R.id.menu_music:
                        replaceFragment(R.id.containerView, MusicFragment.getInstance(), MusicFragment.class.getSimpleName(), TAG);
                        break;

                    case R.id.menu_effects:
                        replaceFragment(R.id.containerView, ColorFragment.getInstance(), ColorFragment.class.getSimpleName(), TAG);
                        break;

                }
                return true;
            }
        });

        // The drawer closes first for every item. Two items open a dialog that sends a command
        // code followed by the typed text, one opens the about screen, and one opens an email
        // chooser.
        navigation_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                drawer_layout.closeDrawers();
                if (menuItem.getItemId() == R.id.menu_name_bubfi) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("BUBFI SSID");
                    builder.setMessage("Enter New SSID for BubFi");

                    final EditText input = new EditText(MainActivity.this);
                    input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    builder.setView(input);

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new_ssid = input.getText().toString();
                            // Empty input, or a name under 4 characters, only shows a toast and
                            // sends nothing.
                            if (new_ssid.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "no ssid entered", Toast.LENGTH_SHORT).show();
                            } else {
                                if (new_ssid.length() < 4) {
                                    Toast.makeText(getApplicationContext(), "Enter at least 4 characters", Toast.LENGTH_SHORT).show();
                                } else {
                                    // command code announcing a new SSID, which follows shortly after
                                    sendData("1000000005");
                                    // The name goes out in a second packet 5 ms later. Because
                                    // sendData joins the previous thread, it still follows the
                                    // command code even if that send is slow.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendData(new_ssid);
                                        }
                                    }, 5);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }

                if (menuItem.getItemId() == R.id.menu_password_bubfi) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("BUBFI PASSWORD");
                    builder.setMessage("Enter New Password for BubFi");

                    final EditText input = new EditText(MainActivity.this);
                    input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    builder.setView(input);

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new_password = input.getText().toString();
                            if (new_password.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "No Password entered", Toast.LENGTH_SHORT).show();
                            } else {
                                // Passwords need at least 8 characters, checked the same way as
                                // the SSID above.
                                if (new_password.length() < 8) {
                                    Toast.makeText(getApplicationContext(), "Password should be atleast 8 characters", Toast.LENGTH_SHORT).show();
                                } else {
                                    // command code announcing a new password, which follows shortly after
                                    sendData("1000000004");
                                    // Same two-packet order as the SSID change: the command code
                                    // first, then the password text.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendData(new_password);
                                        }
                                    }, 5);
                                }
                            }
                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }

                if (menuItem.getItemId() == R.id.menu_bubfi_about) {
                    Intent intent = new Intent(getApplicationContext(), AboutBubfiActivity.class);
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.email_us) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the
                    // subject and body are prefilled.
                    Intent sendMessage = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@lamp-app.example", null));
                    sendMessage.putExtra(Intent.EXTRA_SUBJECT, "BubFi Smart Bulb Feedback");
                    sendMessage.putExtra(Intent.EXTRA_TEXT, "Please write your message Below. We will consider it carefully and get back to you soon");
                    startActivity(Intent.createChooser(sendMessage, "Choose an Email client :"));
                }

                // Returning false leaves the tapped drawer item unchecked, so the RGB item marked
                // in onCreate stays marked.
                return false;
            }
        });
        // Links the drawer to the toolbar icon; syncState makes the icon match whether the drawer
        // is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.app_name, R.string.app_name);
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void initUI() {
        img_bulb = findViewById(R.id.img_bulb);
        img_btn_wifi = findViewById(R.id.img_btn_wifi);
        drawer_layout = findViewById(R.id.drawer_layout);
        navigation_view = findViewById(R.id.navigation_view);
        btn_navigation_click = findViewById(R.id.btn_navigation_click);
        switch_on_off = findViewById(R.id.switch_on_off);
        // Starts in the on position. This runs before the listener is attached, so no packet is
        // sent and no sound plays.
        switch_on_off.setChecked(true);

        this.bottom_navigation_view = findViewById(R.id.bottom_navigation_view);

        bottom_navigation_view.enableShiftingMode(false);//取消位移模式
        bottom_navigation_view.setIconSize(32, 32);//图标大小
        bottom_navigation_view.setItemHeight(BottomNavigationViewEx.dp2px(this, 64));//item大小

    }

    private void initData() {
        // Uses the application context for the Wi-Fi service; openWifiSetting skips its Wi-Fi work
        // when this is null.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        isNavigationClicked = false;
        is_wifi_on = false;
        // Three entries, for hue, saturation and value, as Color.colorToHSV requires.
        Hsv = new float[3];

        // Both players load the same sound; either can be null if creation fails, which onDestroy
        // allows for.
        mediaPlayer_on = MediaPlayer.create(getApplicationContext(), R.raw.unlock);
        mediaPlayer_off = MediaPlayer.create(getApplicationContext(), R.raw.unlock);

    }

    // sends the text as one UDP packet to the bulb's access point on a background thread, after
    // the packet sent before it, so that a command code goes out before the value that follows it
    public void sendData(final String message) {
        final Thread previous = r_thread;
        Runnable r_message = new Runnable() {
            @Override
            public void run() {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    // The host comes from the bulb.address system property, with a fixed default;
                    // the port is fixed as well.
                    InetAddress apinterface = InetAddress.getByName(System.getProperty("bulb.address", "192.168.4.1"));
                    // Encoded in Android's default charset, UTF-8, so an SSID or password with
                    // non-ASCII characters takes more bytes than characters.
                    byte[] message_bytes = message.getBytes();
                    int msg_length = message_bytes.length;
                    DatagramPacket p = new DatagramPacket(message_bytes, msg_length, apinterface, 8888);
                    // Each packet opens its own socket, which finally closes even when send
                    // throws.
                    DatagramSocket s = new DatagramSocket();
                    try {
                        s.send(p);
                    } finally {
                        s.close();
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        r_thread = new Thread(r_message);
        r_thread.start();
    }

    /**
     * Zero-pads each channel to three digits and joins them red, green, blue, giving the
     * nine-digit form the switch handler parses. For example, red 5, green 80, blue 255 gives
     * "005080255". Alpha is dropped, and the channel fields are overwritten as a side effect.
     */
    public String convertColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        redString = Integer.toString(red);
        greenString = Integer.toString(green);
        blueString = Integer.toString(blue);

        if (red < 10) {
            redString = "00" + red;
        } else if (red < 100) {
            redString = "0" + red;
        }

        if (green < 10) {
            greenString = "00" + green;
        } else if (green < 100) {
            greenString = "0" + green;
        }

        if (blue < 10) {
            blueString = "00" + blue;
        } else if (blue < 100) {
            blueString = "0" + blue;
        }

        colorString = redString + greenString + blueString;
        return colorString;
    }

    @Override
    protected void onDestroy() {
        // MediaPlayer.create gives null when it fails
        if (mediaPlayer_on != null) {
            mediaPlayer_on.release();
        }
        if (mediaPlayer_off != null) {
            mediaPlayer_off.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onExitDialouge();
    }

    /**
     * Yes finishes the activity; No only dismisses the dialog.
     */
    private void onExitDialouge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.close));
        builder.setMessage(getString(R.string.do_you_want_to_close_application));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Walks the networks in the order the system lists them. The first Wi-Fi entry ends the scan,
     * returning "wifi" if it is connected and empty otherwise. A mobile entry ends the scan only
     * when connected, returning "mobile data". With neither, or on an exception, the empty string
     * is returned. The result is also left in wifi_check.
     */
    public String check_connection_status() {
        wifi_check = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
            for (NetworkInfo net : networkInfo) {
                if (net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net.isConnected()) {
                        wifi_check = "wifi";
                    }
                    Log.e("connected to wifi", wifi_check);
                    return wifi_check;

                } else if (net.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (net.isConnected()) {
                        wifi_check = "mobile data";
                        Log.e("mobile data connected", wifi_check);
                        return wifi_check;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifi_check;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Opens the dialog that leads to the app's system settings only when a permission was
        // denied with "don't ask again", since a new request would show no prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(MainActivity.this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Checks without prompting, and returns true only if both permissions are already granted.
     */
    public boolean hasAudioAndStoragePermission() {
        return EasyPermissions.hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Tints the bulb image with the given color.
     */
    public void setBulbImageFilter(int color){
        img_bulb.setColorFilter(color);
    }

    public boolean hasLocationPermission() {
        return EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Prompts with the rationale only when a permission is missing; the answer arrives through
     * onRequestPermissionsResult.
     */
    public void getAudioAndStoragePermission() {
        if (!hasAudioAndStoragePermission()) {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_audio_storage), RC_RECORD_STORAGE_PERMISSION, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Storage-only variant, using the same rationale text and request code as the request above.
     */
    public void getWriteStoragePermission() {
        if (!hasStoragePermission()) {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_audio_storage), RC_RECORD_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Replaces whatever is in the container and records the swap on the back stack under
     * addToBackstack. commit is asynchronous, so the new fragment appears after the current
     * main-thread work finishes.
     */
    protected void replaceFragment(int containerID, Fragment fragment, String tag, String addToBackstack) {
        getSupportFragmentManager().beginTransaction().replace(containerID, fragment, tag).addToBackStack(addToBackstack).commit();
    }

    /**
     * Returns this activity, for the permission and preference helpers above that take an Activity
     * or Context.
     */
    public Activity getActivity() {
        return this;
    }
}
