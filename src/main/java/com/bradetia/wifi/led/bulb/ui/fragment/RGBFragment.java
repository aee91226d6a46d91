/*
 * Turns the colour buttons, colour-picker drags and brightness slider into a nine-digit decimal
 * RGB string, three digits per channel. It saves that string through LocalPrefManager and sends it
 * as one UDP datagram to the bulb. The shared Hsv array, the intensity level and the five
 * selection flags carry state between the listeners. onCreateView must reset that state first,
 * then find the views and restore the saved brightness, and only then attach listeners. The host
 * activity gets a delayed preview of each chosen colour.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.customviews.BubbleFlag;
import com.bradetia.wifi.led.bulb.customviews.ColorPicker;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.activity.MainActivity;
import com.skydoves.colorpickerview.flag.FlagMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RGBFragment extends Fragment {

    /**
     * Log tag used by the picker and white-colour debug output.
     */
    private static String               TAG     = RGBFragment.class.getSimpleName();


    /**
     * Builds a fresh fragment with no arguments bundle; all state comes from preferences at view
     * creation.
     */
    public static RGBFragment getInstance() {
        return new RGBFragment();
    }

    private ImageButton     red_btn, green_btn, blue_btn, white_btn;
    private SeekBar         brightness_skbr;
    private ColorPicker     colorPicker;

    /**
     * Brightness level 1 to 10; handleSelectedColor maps it to an HSV value of level/10, so 10
     * means full brightness.
     */
    private int intensity;
    /**
     * Each click or picker touch sets exactly one of these true; handleSelectedColor uses that one
     * flag to decide which channels it sends.
     */
    private boolean isred_select, isgreen_select, isblue_select, iswhite_select, ispallete_select;
    private int selected_color_red, selected_color_green, selected_color_blue, selected_color_white;
    private String rrr, ggg, bbb, send_selected_color, brightness;
    private int color;
    private static float alpha = 1.0f;
    private static int xr=0, yr=0, xg=0, yg=0, xb=0, yb=0;
    private Handler handler = new Handler();
    /**
     * Scratch HSV triple shared by the slider path and handleSelectedColor; each overwrites it
     * fully before use, so no value carries over between calls.
     */
    private float[] Hsv = new float[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rgbfragment_layout, null);
        // Must run before initUi, because setProgressAndIntensity inside initUi replaces the
        // default intensity of 10 with the saved level.
        initData();
        initUi(v);
        // Attached after initUi, so the setProgress call made while restoring brightness finds no
        // listener and sends nothing to the bulb.
        setOnSeekBarListener();
        setOnClickListener();
        return v;

    }

    private void setOnSeekBarListener() {

        brightness_skbr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // saved color is stored as nine digits: three each for red, green and blue
                String savedColor = LocalPrefManager.getColorCode(getActivity());
                // For example, "255000000" splits into r=255, g=0, b=0; a saved string shorter
                // than nine characters makes substring throw here.
                String r = savedColor.substring(0,3);
                String g = savedColor.substring(3,6);
                String b = savedColor.substring(6,9);
                color = Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
                // Keeps the saved colour's hue and saturation; setBrightnessAndSend replaces only
                // the value component.
                Color.colorToHSV(color, Hsv);

                // Maps progress to ten buckets of ten; for example, progress 45 gives level 5 and
                // value 0.5. The first bucket also takes 0, so it spans eleven values, and
                // progress above 100 sends nothing.
                if (progress>=0 && progress<=10) {
                    setBrightnessAndSend(1, 0.1f);
                } else if(progress>10 && progress<=20) {
                    setBrightnessAndSend(2, 0.2f);
                }else if(progress>20 && progress<=30) {
                    setBrightnessAndSend(3, 0.3f);
                }else if(progress>30 && progress<=40) {
                    setBrightnessAndSend(4, 0.4f);
                }else if(progress>40 && progress<=50) {
                    setBrightnessAndSend(5, 0.5f);
                }else if(progress>50 && progress<=60) {
                    setBrightnessAndSend(6, 0.6f);
                }else if(progress>60 && progress<=70) {
                    setBrightnessAndSend(7, 0.7f);
                }else if(progress>70 && progress<=80) {
                    setBrightnessAndSend(8, 0.8f);
                }else if(progress>80 && progress<=90) {
                    setBrightnessAndSend(9, 0.9f);
                }else if(progress>90 && progress<=100) {
                    setBrightnessAndSend(10, 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Sends all three channels of the rescaled colour whatever the selection flags say. Unlike
     * handleSelectedColor, it leaves the saved colour code undimmed, so later slider moves always
     * rescale from the full colour.
     */
    private void setBrightnessAndSend(int brightLevel, float brightValue) {

        intensity = brightLevel;
        Hsv[2] = brightValue;
        int mDisplayColor = Color.HSVToColor(Hsv);
        convertAndSendColor(mDisplayColor);
        // Float concatenation gives text like "0.5", and level 10 gives "1.0";
        // setProgressAndIntensity matches these substrings on restart.
        brightness = "" + brightValue;
        brightness = brightness.replace("f", "");

        LocalPrefManager.setBrightnessLevel(getActivity(), brightness);
    }

    private void setOnClickListener() {
        red_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isred_select    = true;
                isgreen_select  = false;
                isblue_select   = false;
                iswhite_select  = false;
                ispallete_select= false;
                // handleSelectedColor sends the dimmed red and saves it. The next line then
                // overwrites the saved code with full red, so the slider can later rescale from
                // full brightness.
                selected_color_red  = Color.argb(255, 255, 0, 0);
                handleSelectedColor(selected_color_red);
                LocalPrefManager.setColorCode(getActivity(), "255000000");
                // The preview goes to the activity 10 ms later and uses the undimmed colour, not
                // the dimmed one sent to the bulb.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBulbImage(Color.RED);
                    }
                }, 10);
            }
        });

        green_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isgreen_select  = true;
                isred_select    = false;
                isblue_select   = false;
                iswhite_select  = false;
                ispallete_select= false;

                selected_color_green  = Color.argb(255, 0, 255, 0);
                handleSelectedColor(selected_color_green);
                LocalPrefManager.setColorCode(getActivity(), "000255000");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBulbImage(Color.GREEN);
                    }
                }, 10);
            }
        });

        blue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isblue_select   = true;
                isred_select    = false;
                isgreen_select  = false;
                iswhite_select  = false;
                ispallete_select= false;

                selected_color_blue  = Color.argb(255, 0, 0, 255);
                handleSelectedColor(selected_color_blue);
                LocalPrefManager.setColorCode(getActivity(), "000000255");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBulbImage(Color.BLUE);
                    }
                }, 10);
            }
        });

        white_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iswhite_select   = true;
                isred_select    = false;
                isgreen_select  = false;
                isblue_select  = false;
                ispallete_select= false;

                selected_color_white  = Color.rgb(255, 255, 255);
                handleSelectedColor(selected_color_white);
                LocalPrefManager.setColorCode(getActivity(), "255255255");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBulbImage(Color.WHITE);
                    }
                }, 10);
            }
        });


        // The flags switch to palette on every touch event, but only ACTION_MOVE reads and sends a
        // colour; a tap with no drag sends nothing.
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ispallete_select    = true;
                isgreen_select      = false;
                iswhite_select      = false;
                isred_select        = false;
                isblue_select       = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Copied into a final local so the delayed runnable previews the same
                        // colour that was just sent.
                        final int finalColor = colorPicker.getColor();
                        handleSelectedColor(finalColor);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Color = " + finalColor);
                                setBulbImage(finalColor);
                            }
                        }, 5);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        break;
                    }
                }
                // Returning false passes the event on to the view's own touch handling.
                return false;
            }
        });
    }

    /**
     * Left-pads with zeros to three characters, so "7" becomes "007" and "" becomes "000"; a
     * string already three or more long comes back unchanged.
     */
    private String makeThreeDigitWord(String str) {
        if(str.length()<3) {
            do {
                str = "0" + str;
            } while (str.length() != 3);
        }

        return str;
    }

    private void initUi(View v) {
        red_btn             = v.findViewById(R.id.btn_red);
        green_btn           = v.findViewById(R.id.btn_green);
        blue_btn            = v.findViewById(R.id.btn_blue);
        white_btn           = v.findViewById(R.id.btn_white);

        brightness_skbr     = v.findViewById(R.id.seekbar_brightness);


        colorPicker         = v.findViewById(R.id.color_picker);

        BubbleFlag bubbleFlag = new BubbleFlag(getActivity(), R.layout.layout_flag);
        bubbleFlag.setFlagMode(FlagMode.FADE);
        colorPicker.setFlagView(bubbleFlag);

        // Needs brightness_skbr assigned above, since it sets the slider's progress.
        setProgressAndIntensity();
    }

    private void initData() {
        intensity = 10;
        iswhite_select = false;
        isblue_select = false;
        isgreen_select = false;
        isred_select = false;
        // Until a button is pressed, colours are treated as picker colours, so all three channels
        // are sent.
        ispallete_select = true;
    }

    /**
     * Each call starts its own thread and opens a short-lived socket, so network I/O stays off the
     * UI thread. Send failures are only printed, and nothing reports back to the caller.
     */
    private void sendData(final String data) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The target host can be overridden by the bulb.address system property; the
                    // port is fixed at 8888.
                    InetAddress addr = InetAddress.getByName(System.getProperty("bulb.address", "192.168.4.1"));
                    // The payload is only digits, so the character count matches the byte count of
                    // getBytes().
                    int len = data.length();
                    byte[] msg = data.getBytes();
                    DatagramPacket pack = new DatagramPacket(msg, len, addr, 8888);
                    DatagramSocket ds = new DatagramSocket();
                    try {
                        ds.send(pack);
                    } finally {
                        // Closed in finally so a failed send does not leak the socket.
                        ds.close();
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(task).start();

    }

    /**
     * For example, rgb(128, 64, 0) becomes "128064000"; the channel fields also keep these parts.
     */
    private void convertAndSendColor(int selected_color) {
        rrr = makeThreeDigitWord(String.valueOf(Color.red(selected_color)));
        ggg = makeThreeDigitWord(String.valueOf(Color.green(selected_color)));
        bbb = makeThreeDigitWord(String.valueOf(Color.blue(selected_color)));
        sendData(rrr + ggg + bbb);
    }

    private void handleSelectedColor(int selected_color) {
        Color.colorToHSV(selected_color, Hsv);
        // Any level outside 1 to 10 falls to the default and uses the dimmest value, 0.1.
        switch (intensity) {
            case 1:
                Hsv[2] = 0.1f;
                break;
            case 2:
                Hsv[2] = 0.2f;
                break;
            case 3:
                Hsv[2] = 0.3f;
                break;
            case 4:
                Hsv[2] = 0.4f;
                break;
            case 5:
                Hsv[2] = 0.5f;
                break;
            case 6:
                Hsv[2] = 0.6f;
                break;
            case 7:
                Hsv[2] = 0.7f;
                break;
            case 8:
                Hsv[2] = 0.8f;
                break;
            case 9:
                Hsv[2] = 0.9f;
                break;
            case 10:
                Hsv[2] = 1;
                break;
            default:
                Hsv[2] = 0.1f;
                break;
        }
        // The colour keeps its hue and saturation but takes its brightness from the level; full
        // red at level 5 comes out with a red channel of roughly half of 255.
        int mDisplayColor = Color.HSVToColor(Hsv);

        // Single-colour buttons send only their own channel and zero the other two, whatever the
        // HSV conversion produced for them.
        if(isred_select) {
            rrr = makeThreeDigitWord(String.valueOf(Color.red(mDisplayColor)));
            send_selected_color = rrr + "000000";
        } else if(isgreen_select) {
            ggg = makeThreeDigitWord(String.valueOf(Color.green(mDisplayColor)));
            send_selected_color = "000" + ggg + "000";
        }else if(isblue_select) {
            bbb = makeThreeDigitWord(String.valueOf(Color.blue(mDisplayColor)));
            send_selected_color = "000000" + bbb;
        } else if(iswhite_select) {
            xr = Color.red(mDisplayColor);
            xg = Color.green(mDisplayColor);
            xb = Color.blue(mDisplayColor);

            rrr = makeThreeDigitWord(String.valueOf(xr));
            ggg = makeThreeDigitWord(String.valueOf(xg));
            bbb = makeThreeDigitWord(String.valueOf(xb));

            Log.d(TAG, "RGB value = " + rrr + ggg + bbb);

            send_selected_color = rrr + ggg + bbb;
        }  else if(ispallete_select) {
            xr = Color.red(mDisplayColor);
            xg = Color.green(mDisplayColor);
            xb = Color.blue(mDisplayColor);

            rrr = makeThreeDigitWord(String.valueOf(xr));
            ggg = makeThreeDigitWord(String.valueOf(xg));
            bbb = makeThreeDigitWord(String.valueOf(xb));

            send_selected_color = rrr + ggg + bbb;
        }

        // If no flag is set, the string from the previous call is saved and sent again.
        LocalPrefManager.setColorCode(getActivity(), send_selected_color);
        sendData(send_selected_color);
    }

    /**
     * The null check covers delayed runnables that run after the fragment has detached; the cast
     * assumes the host is MainActivity.
     */
    private void setBulbImage(int color) {
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) activity.setBulbImageFilter(color);
    }

    /**
     * Each test is separate, and the last match wins. Progress 9, 19 up to 99 falls inside the
     * slider bucket of the same level, so moving the slider keeps the level. A string matching
     * none leaves intensity at 10 and the slider where it was.
     */
    private void setProgressAndIntensity() {
        String brightness = LocalPrefManager.getBrightnessLevel(getActivity());

        if(brightness.contains("0.1")) {
            brightness_skbr.setProgress(9);
            intensity = 1;
        }
        if(brightness.contains("0.2")) {
            brightness_skbr.setProgress(19);
            intensity = 2;
        }
        if(brightness.contains("0.3")) {
            brightness_skbr.setProgress(29);
            intensity = 3;
        }
        if(brightness.contains("0.4")) {
            brightness_skbr.setProgress(39);
            intensity = 4;
        }
        if(brightness.contains("0.5")) {
            brightness_skbr.setProgress(49);
            intensity = 5;
        }
        if(brightness.contains("0.6")) {
            brightness_skbr.setProgress(59);
            intensity = 6;
        }
        if(brightness.contains("0.7")) {
            brightness_skbr.setProgress(69);
            intensity = 7;
        }
        if(brightness.contains("0.8")) {
            brightness_skbr.setProgress(79);
            intensity = 8;
        }
        if(brightness.contains("0.9")) {
            brightness_skbr.setProgress(89);
            intensity = 9;
        }
        if(brightness.contains("1.0")) {
            brightness_skbr.setProgress(99);
            intensity = 10;
        }
    }

    /**
     * Reads the flag from the host activity; returns false when the fragment is not attached.
     */
    public boolean isFirstTime() {
        if(getActivity() != null) {
            MainActivity activity = (MainActivity)getActivity();
            return activity.isThisFirstTime;
        } else return false;

    }

    /**
     * Writes the flag on the host activity; does nothing while the fragment is detached.
     */
    public void setFirstTime(boolean firstTime) {
        if(getActivity() != null) {
            MainActivity activity = (MainActivity)getActivity();
            activity.isThisFirstTime = firstTime;
        }
    }
}
