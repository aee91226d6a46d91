/*
 * Controls a networked light from a fragment with two panels, flat colors and effect modes,
 * switched by a segmented radio group. A color tap turns a preset RGB color into HSV, applies the
 * saved brightness level as the HSV value, stores a nine-digit code through LocalPrefManager,
 * sends a code and then tints the bulb image in the host activity. Effect switches turn each other
 * off, then either send one fixed color or start a background thread that keeps sending frames
 * until its flag clears or a newer effect thread replaces it. Every send goes through
 * convertColor, which writes a color int as three three-digit channels, and sendData, which sends
 * the code as one UDP datagram from its own thread. Turning a mode off resends the stored color
 * code, and onDestroy drops pending posts and clears the stop flags.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.activity.MainActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Also acts as the listener of its own segmented group, so onCheckedChanged below chooses which of
 * the two panels is visible.
 */
public class ColorFragment extends Fragment implements RadioGroup.OnCheckedChangeListener
{
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    /**
     * Holds the last result of convertColor, which writes it under the same lock as the channel
     * fields below.
     */
    private String colorCode;
    /**
     * color is scratch space for the main-thread tap handlers and the street-lights post. red,
     * green and blue are written only by convertColor.
     */
    private int color, red, green, blue;
    private String redText, greenText, blueText;
    /**
     * These are volatile because the main thread writes them and the effect threads read them
     * between frames. Party, police and the two glows each loop only while their own flag is true.
     * keep_glowing gates the two glow loops: when it is false, a glow loop clears its own flag and
     * exits.
     */
    private volatile boolean is_Glowout_on, is_Glowin_on, is_police_On, is_PartyOn, keep_glowing;

    private RelativeLayout modes_layout;
    private LinearLayout colors_layout;

    /**
     * handler only carries bulb-image updates, and mode_handler carries mode sends and thread
     * starts. onDestroy clears both, so nothing posted here fires after the fragment is gone.
     */
    private Handler handler = new Handler();
    private Handler mode_handler = new Handler();

    /**
     * HSV value of the current glow frame, written by the glow setup posts, the glow threads, the
     * uncheck branches and onDestroy. The value 2.0 is used as a stop marker, which lies outside
     * the 0.1 to 1.0 range the glows move through.
     */
    private volatile float brightness_value;
    /**
     * Color of the current glow frame. The setup post fills it on the main thread, then the
     * running glow thread overwrites it every frame.
     */
    private int c_color;
    /**
     * Hue, saturation and value of the stored color for the glows. Setup fills all three entries,
     * and the loops change only index 2, the value, so hue and saturation stay fixed through a
     * fade or ramp.
     */
    private float[] seperatehsv = new float[3];
    private SegmentedGroup radiogroup;
    private SwitchCompat party_night, study_room, candle_night_dinner, wedding_night, romantic_bedroom, sleeping_time, street_lights, cooking_time, police_siren ,glowing_in,glowing_out, smooth, flash_mode;
    private ImageView color_imageview, color_mustard, color_yellow, color_pink, color_cyan, color_redish, color_yellowish, color_lightpink, color_lightpinkish, color_bluish, color_cyantype, color_purple, color_lightgreen, color_orange, color_offwhite;
    /**
     * Shared HSV scratch array for the color taps and the street-lights post, all of which run on
     * the main thread. Each use first overwrites all three entries through colorToHSV, so the
     * starting values set in initData are never read.
     */
    private float[] Hsv;
    /**
     * Frame index shared by the party loop (1 to 6) and the police loop (1 to 2). Each switch
     * resets it to 1 before its thread starts, so a loop always begins with its first frame.
     */
    private int step =0;
    private boolean innerloop =false;
    /**
     * The effect thread started last. An older loop ends when it sees it is no longer this one, so
     * a mode turned off and on again runs one loop only.
     */
    private volatile Thread effectThread;

    /**
     * Returns a new fragment with no arguments. All its state is set up in onCreateView.
     */
    public static ColorFragment getInstance()
    {
        return new ColorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent. The fragment manager adds the returned view to its container.
        View view = inflater.inflate(R.layout.colorfragment_layout, null);

        // initData must run first so that Hsv exists before any tap can use it. initUI must run
        // before setClickListeners, because the listeners attach to the views that initUI looks
        // up.
        initData();
        initUI(view);
        setClickListeners();

        return view;
    }

    /**
     * Wires the effect switches and the color taps. Each mode switch, when turned on, turns the
     * other mode switches off. Each color tap sends a dimmed preset color and then updates the
     * bulb image.
     */
    private void setClickListeners()
    {
        // Party mode cycles six colors on a background thread. Turning it off clears its flag and
        // resends the stored color.
        party_night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // Clearing the other flags ends their loops at their next check. Each
                    // setChecked(false) below fires that switch's own uncheck branch only if the
                    // switch was on, because CompoundButton notifies only on a real change. That
                    // branch then posts a resend of the stored code at 2 to 5 ms.
                    is_police_On = false;
                    is_PartyOn = true;
                    is_Glowin_on = false;
                    is_Glowout_on=false;
                    study_room.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    street_lights.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_in.setChecked(false);
                    glowing_out.setChecked(false);
                    // Restarts the cycle at pure red, even if an earlier party loop was left at
                    // another step.
                    step =1;
                    // The thread is only created here. It is started later through mode_handler,
                    // so onDestroy can still cancel it.
                    final Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cycles six colors, one every 600 ms, so a full round takes 3.6 s.
                            // The flag is read only between frames. Its own color and Hsv, so the
                            // color handlers on the main thread never share them.
                            int color;
                            float[] Hsv = new float[3];
                            while(is_PartyOn && effectThread == Thread.currentThread())
                            {
                                // Steps 1 to 3 send fixed codes in the convertColor format with
                                // one channel at full and the other two at zero.
                                if (step ==1)
                                {
                                    sendData("255000000");
                                    step++;
                                }
                                else if (step ==2)
                                {
                                    sendData("000255000");
                                    step++;
                                }
                                else if (step==3)
                                {
                                    sendData("000000255");
                                    step++;
                                }
                                else if (step==4)
                                {
                                    // Steps 4 to 6 reuse the base colors of the pink, redish and
                                    // yellowish taps, with saturation forced to 1 and the value
                                    // kept from the base. For rgb(255,2,42) the largest channel is
                                    // 255, so the value is 1.0. For rgb(175,69,44) the value is
                                    // 175/255, about 0.69. For rgb(216,166,69) it is 216/255,
                                    // about 0.85.
                                    color = Color.rgb(255,2,42);
                                    Color.colorToHSV(color,Hsv);
                                    Hsv[1]=1.0f;
                                    color = Color.HSVToColor(Hsv);
                                    sendData(convertColor(color));
                                    step++;
                                }
                                else if (step==5)
                                {
                                    color = Color.rgb(175,69,44);
                                    Color.colorToHSV(color,Hsv);
                                    Hsv[1]=1.0f;
                                    color = Color.HSVToColor(Hsv);
                                    sendData(convertColor(color));
                                    step++;
                                }
                                else if (step==6)
                                {
                                    color = Color.rgb(216,166,69);
                                    Color.colorToHSV(color,Hsv);
                                    Hsv[1]=1.0f;
                                    color = Color.HSVToColor(Hsv);
                                    sendData(convertColor(color));
                                    step=1;
                                }
                                // The sleep sets the frame rate. If the sleep is interrupted, the
                                // exception is printed and the loop carries on. Nothing in this
                                // class interrupts the thread.
                                try
                                {
                                    Thread.sleep(600);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // Set on the main thread before the start is posted. An older loop that checks
                    // effectThread sees a different thread and stops at its next frame, even
                    // before this one has started.
                    effectThread = t;
                    // Starting after 50 ms on mode_handler lets onDestroy cancel the start with
                    // removeCallbacksAndMessages. If it does, this thread never runs.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            t.start();
                        }
                    }, 50);
                }
                else
                    {
                        // The loop reads this flag only between frames, so one more frame can go
                        // out after it is cleared. The restore send, posted at 2 ms, can therefore
                        // be followed by at most that one frame.
                        is_PartyOn = false;

                        // Restores the color saved by the last color tap. The same call is used by
                        // every mode's uncheck branch.
                        mode_handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendData(LocalPrefManager.getColorCode(getActivity()));
                            }
                        }, 2);
                }
            }
        });
        // Study mode sends one fixed full-white code and starts no thread. Clearing every loop
        // flag stops any running effect.
        study_room.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    is_PartyOn = false;
                    is_Glowin_on = false;
                    is_Glowout_on=false;
                    is_police_On = false;
                    party_night.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    street_lights.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_out.setChecked(false);
                    glowing_in.setChecked(false);
                    // The 100 ms delay is longer than the 2 to 5 ms restore posts queued by the
                    // switches just turned off. So this mode's code is posted after them, and its
                    // send thread is started last.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // All three channels at 255, in the three-digit-per-channel format.
                            sendData("255255255");
                        }
                    }, 100);
                }
                else
                    {
                        // Resends the stored color. Nothing else needs stopping, since study mode
                        // has no thread.
                        mode_handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendData(LocalPrefManager.getColorCode(getActivity()));
                            }
                        },2);
                }
            }
        });
        // Romantic mode sends one fixed code in the same three-digit-per-channel format. Like
        // study mode, it stops every loop and starts no thread.
        romantic_bedroom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    is_PartyOn = false;
                    is_police_On = false;
                    is_Glowin_on = false;
                    is_Glowout_on=false;
                    party_night.setChecked(false);
                    study_room.setChecked(false);
                    street_lights.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_in.setChecked(false);
                    glowing_out.setChecked(false);
                    // Posted at 100 ms, after the 2 to 5 ms restores from the switches turned off
                    // above, so this fixed code is posted last.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendData("200020020");
                        }
                    }, 100);
                }
                else
                    {
                        mode_handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendData(LocalPrefManager.getColorCode(getActivity()));
                            }
                        },2);
                }
            }
        });
        // Street-lights mode sends a single fully saturated color built from rgb(216,166,69), the
        // same base as the yellowish tap and the last party step.
        street_lights.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    is_PartyOn = false;
                    is_Glowin_on = false;
                    is_Glowout_on=false;
                    is_police_On = false;
                    party_night.setChecked(false);
                    study_room.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_in.setChecked(false);
                    glowing_out.setChecked(false);
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on the main thread through mode_handler, so it can use the
                            // shared color and Hsv fields that the tap handlers also use. The
                            // value stays at 216/255, about 0.85, because only saturation is
                            // changed.
                            color    = Color.rgb(216,166,69);
                            Color.colorToHSV(color,Hsv);
                            Hsv[1]   = 1.0f;
                            color    = Color.HSVToColor(Hsv);
                            sendData(convertColor(color));
                        }
                    }, 100);
                }
                else
                {
                    // Restores the stored color after 5 ms.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendData(LocalPrefManager.getColorCode(getActivity()));
                        }
                    }, 5);
                }
            }
        });
        // Police mode blinks red between dim and full on a background thread, one state every 500
        // ms, so a full blink takes 1 s.
        police_siren.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    is_PartyOn = false;
                    is_police_On = true;
                    is_Glowin_on = false;
                    is_Glowout_on=false;
                    party_night.setChecked(false);
                    study_room.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    street_lights.setChecked(false);
                    glowing_out.setChecked(false);
                    glowing_in.setChecked(false);
                    // Makes the first frame the dim one, whatever state an earlier police loop
                    // stopped in.
                    step=1;
                    final Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            while(is_police_On && effectThread == Thread.currentThread())
                            {
                                if (step ==1)
                                {
                                    // Color.RED converts to hue 0, saturation 1 and value 1. Only
                                    // the value is replaced: 0.1 here gives a dim red, and 1.0 in
                                    // the next step gives full red.
                                    float[] HsvpoliceOn = new float[3];
                                    Color.colorToHSV(Color.RED,HsvpoliceOn);
                                    HsvpoliceOn[2]=0.1f;
                                    int Policecolor = Color.HSVToColor(HsvpoliceOn);
                                    sendData(convertColor(Policecolor));
                                    step++;
                                }
                                else if (step ==2)
                                {
                                    float[] HsvpoliceOn = new float[3];
                                    Color.colorToHSV(Color.RED,HsvpoliceOn);
                                    HsvpoliceOn[2]=1.0f;
                                    int Policecolor = Color.HSVToColor(HsvpoliceOn);
                                    sendData(convertColor(Policecolor));
                                    step =1;
                                }
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    effectThread = t;
                    // A 30 ms start on mode_handler, so onDestroy can cancel the start if it runs
                    // first.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            t.start();
                        }
                    }, 30);
                }
                else
                    {
                            // The loop sees this flag after its current 500 ms sleep, so one more
                            // frame may follow the restore send posted at 5 ms.
                            is_police_On = false;

                            mode_handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendData(LocalPrefManager.getColorCode(getActivity()));
                                }
                            }, 5);
                }
            }
        });
        // Glow-in fades the stored color from full value down to 0.1, resends the full stored
        // color and starts the fade again. The fade repeats until the switch is turned off or
        // another effect takes over.
        glowing_in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // Clears the other loop flags so that any other effect thread stops at its
                    // next check.
                    is_PartyOn = false;
                    is_police_On = false;
                    is_Glowin_on = true;
                    is_Glowout_on=false;
                    party_night.setChecked(false);
                    study_room.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    street_lights.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_out.setChecked(false);

                    is_Glowin_on = true;
                    // Setup is posted at 30 ms and the thread start at 60 ms, both on mode_handler.
                    // So seperatehsv and brightness_value are ready before the loop first reads
                    // them.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Each fade starts from full value. This also replaces a 2.0 stop
                            // marker left by an earlier uncheck.
                            brightness_value = 1.0f;
                            // The stored code must have at least nine characters, with each
                            // three-character group a whole number. Otherwise substring or
                            // parseInt throws. For example, "255110028" gives red 255, green 110
                            // and blue 28.
                            String codeGlow = LocalPrefManager.getColorCode(getActivity());
                            String r =  codeGlow.substring(0, 3);
                            String g =  codeGlow.substring(3, 6);
                            String b =  codeGlow.substring(6, 9);

                            c_color = Color.rgb(Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));
                            // Fills all three HSV entries. The loop below then changes only the
                            // value, so the hue and saturation of the stored color stay the same
                            // through the fade.
                            Color.colorToHSV(c_color, seperatehsv);
                            // keep_glowing stays true while the glow runs. The uncheck branch sets
                            // it false so the outer loop clears its own flag and exits.
                            keep_glowing = true;
                        }
                    }, 30);
                    final Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checks both its own flag and that it is still the newest effect
                            // thread, so a glow turned off and on again quickly leaves one loop
                            // running.
                            while (is_Glowin_on && effectThread == Thread.currentThread())
                            {
                                // keep_glowing becomes false only through an uncheck branch. The
                                // else clears this loop's own flag so it exits on its next check.
                                if (keep_glowing)
                                {
                                    // Each frame lowers the value by 0.01 and sends, 100 ms apart.
                                    // Going from 1.0 to just under 0.1 takes about 90 frames, or
                                    // roughly 9 s per fade.
                                    while (brightness_value >= 0.1f )
                                    {
                                        brightness_value= brightness_value - 0.01f;
                                        seperatehsv[2]=brightness_value;
                                        c_color=Color.HSVToColor(seperatehsv);
                                        sendData(convertColor(c_color));
                                        try {
                                            Thread.sleep(100);
                                        }catch (InterruptedException e){e.printStackTrace();}
                                        if (brightness_value==2.0f)
                                            break;
                                    }
                                    // A 200 ms pause at the dimmest point before the color jumps
                                    // back to full.
                                    try
                                    {
                                        Thread.sleep(200);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // After a 200 ms pause, the full stored color is sent and the
                                    // fade restarts from 1.0, unless the glow was stopped meanwhile.
                                    if (is_Glowin_on)
                                        sendData(LocalPrefManager.getColorCode(getActivity()));
                                    // Reset for the next fade. The outer loop then checks its
                                    // flags before starting it.
                                    brightness_value=1.0f;
                                }
                                else
                                    is_Glowin_on=false;
                            }
                        }
                    });
                    // Recorded before the start is posted, so any older effect loop stops at its
                    // next check.
                    effectThread = t;
                    // Starts at 60 ms, after the setup post at 30 ms on the same handler, so the
                    // first frame reads the prepared HSV values.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            t.start();
                        }
                    }, 60);
                }
                else
                {
                    // Three stop signals together: the 2.0 marker, keep_glowing false, and the
                    // loop flag. The running thread acts on them at its next check.
                    brightness_value=2.0f;
                    keep_glowing=false;
                    is_Glowin_on = false;
                    // Restores the stored full color after 5 ms.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendData(LocalPrefManager.getColorCode(getActivity()));
                        }
                    }, 5);
                }
            }
        });
        // Glow-out ramps the stored color from value 0.1 up to full, resends the saved dim color
        // and ramps again, until it is stopped.
        glowing_out.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    is_PartyOn = false;
                    is_police_On = false;
                    is_Glowin_on = false;
                    is_Glowout_on=true;
                    party_night.setChecked(false);
                    study_room.setChecked(false);
                    romantic_bedroom.setChecked(false);
                    street_lights.setChecked(false);
                    police_siren.setChecked(false);
                    glowing_in.setChecked(false);
                    // Setup at 30 ms runs before the thread start at 60 ms, both on mode_handler.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Sets the flag again inside the post, since the uncheck branches that
                            // fire in between can clear loop flags.
                            is_Glowout_on=true;
                            // Same precondition as the glow-in setup: the stored code needs three
                            // three-digit numeric groups.
                            String codeGlow = LocalPrefManager.getColorCode(getActivity());
                            String r =  codeGlow.substring(0, 3);
                            String g =  codeGlow.substring(3, 6);
                            String b =  codeGlow.substring(6, 9);

                            c_color = Color.rgb(Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));
                            Color.colorToHSV(c_color, seperatehsv);
                            // Keeps the hue and saturation of the stored color and sets the value
                            // to 0.1. This dim color is saved through LocalPrefManager and sent at
                            // once, and each ramp cycle resends it.
                            seperatehsv[2] = 0.1f;
                            c_color = Color.HSVToColor(seperatehsv);
                            LocalPrefManager.setLowBrightnessLevel(getActivity(), convertColor(c_color));
                            sendData(convertColor(c_color));

                            // The ramp starts from the same 0.1 value that was just sent.
                            brightness_value = 0.1f;
                            keep_glowing = true;
                        }
                    }, 30);
                    final Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Exits when its flag clears or a newer effect thread has been
                            // recorded.
                            while (is_Glowout_on && effectThread == Thread.currentThread())
                            {
                                if (keep_glowing)
                                {
                                    // Raises the value by 0.01 every 100 ms. Going from 0.1 to
                                    // just past 1.0 takes about 90 frames, roughly 9 s. The 2.0
                                    // stop marker fails this test at once, which ends the ramp.
                                    while (brightness_value <=1.0f)
                                    {
                                        brightness_value= brightness_value + 0.01f;
                                        seperatehsv[2]=brightness_value;
                                        c_color=Color.HSVToColor(seperatehsv);

                                        sendData(convertColor(c_color));

                                        try
                                        {
                                            Thread.sleep(100);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    try
                                    {
                                        Thread.sleep(200);
                                        // After a 200 ms pause, sends the saved dim color and
                                        // restarts the ramp at 0.1, unless the glow was stopped
                                        // meanwhile.
                                        if (is_Glowout_on)
                                            sendData(LocalPrefManager.getLowBrightnessLevel(getActivity()));
                                        brightness_value=0.1f;
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                    is_Glowout_on=false;
                            }
                        }
                    });
                    // Recorded on the main thread before the start is posted.
                    effectThread = t;
                    // Starts at 60 ms, after the 30 ms setup on the same handler, so the ramp
                    // begins from the saved dim color.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            t.start();
                        }
                    }, 60);
                }
                else
                {
                    // Same stop signals as the glow-in uncheck branch. The ramp's loop test fails
                    // at once for the 2.0 marker.
                    brightness_value=2.0f;
                    keep_glowing=false;
                    is_Glowout_on = false;

                    // Restores the full stored color after 5 ms.
                    mode_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendData(LocalPrefManager.getColorCode(getActivity()));
                        }
                    }, 5);
                }
            }
        });
        // Lime tap: starts from rgb(97,255,68) with saturation forced to 1, then takes its value
        // from the saved brightness level.
        color_imageview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(97,255,68);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                // The saved level is matched by substring, in order. "0.1" is checked first, so
                // "0.15" would give 0.1. "1" is checked last, so "1.0", which contains none of
                // "0.1" to "0.9", gives full value. If nothing matches, the value stays as
                // colorToHSV set it: 1.0 here, since the largest channel is 255.
                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2] = 1.0f;

                // Rebuilds the color from the adjusted HSV. For example, a saved level of "0.5"
                // halves every channel of the saturated base color.
                color = Color.HSVToColor(Hsv);

                // Stores the dimmed color exactly as sent. The glow modes and every mode's uncheck
                // branch later read this code.
                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                // The bulb image is posted 10 ms later on handler, so onDestroy can drop it. It
                // uses the resource color, not the dimmed color that was sent.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            setBulbImage(ContextCompat.getColor(getActivity(), R.color.mylimegreen));
                        else
                            setBulbImage(ContextCompat.getColor(getActivity(), R.color.mylimegreen));
                    }
                }, 10);
            }
        });
        // Mustard tap: the saturation of rgb(255,110,28) is kept as it is, and only the value
        // follows the saved brightness level.
        color_mustard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(255,110,28);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                // Stores the undimmed base code, not the dimmed one that is sent. So later
                // restores and glows use full brightness for this color.
                LocalPrefManager.setColorCode(getActivity(), "255110028");
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mymustard1));
                    }
                }, 10);
            }
        });
        // Yellow tap: stores the undimmed base code first, then sends rgb(255,220,0) with its
        // value set from the saved level. The saturation is kept.
        color_yellow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalPrefManager.setColorCode(getActivity(), "255220000");
                color = Color.rgb(255,220,0);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.myyellow));
                    }
                }, 10);
            }
        });
        // Pink tap: rgb(255,2,42) with saturation forced to 1. The dimmed result is both stored
        // and sent.
        color_pink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(255,2,42);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mypink));
                    }
                }, 10);
            }
        });
        // Cyan tap: rgb(41,200,100) with saturation forced to 1. If no saved level matches, the
        // value stays at 200/255, about 0.78.
        color_cyan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(41,200,100);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mycyan));
                    }
                }, 10);
            }
        });
        // Redish tap: rgb(175,69,44) with saturation forced to 1. If no level matches, the value
        // stays at 175/255, about 0.69.
        color_redish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(175,69,44);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.myredish));
                    }
                }, 10);
            }
        });
        // Cyantype tap: rgb(49,255,152) with saturation forced to 1. The dimmed code is stored and
        // sent.
        color_cyantype.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(49,255,152);
                Color.colorToHSV(color, Hsv);
                Hsv[1] = 1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mycyantype));
                    }
                }, 10);
            }
        });
        // Lightpinkish tap: rgb(204,84,183) with saturation forced to 1. If no level matches, the
        // value stays at 204/255, 0.8.
        color_lightpinkish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(204,84,183);
                Color.colorToHSV(color, Hsv);
                Hsv[1] = 1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mylightpinkish));
                    }
                }, 10);
            }
        });
        // Yellowish tap: rgb(216,166,69) with saturation forced to 1. This is the same base that
        // street-lights mode sends at its unscaled value.
        color_yellowish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(216,166,69);
                Color.colorToHSV(color, Hsv);
                Hsv[1] = 1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.myyellowish));
                    }
                }, 10);
            }
        });
        // Bluish tap: rgb(39,146,181) with saturation forced to 1. If no level matches, the value
        // stays at 181/255, about 0.71.
        color_bluish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(39,146,181);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mybluish));
                    }
                }, 10);
            }
        });
        // Lightpink tap: rgb(255,154,76) keeps its own saturation. Only the value follows the
        // saved level, and the dimmed code is stored.
        color_lightpink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(255,154,76);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mylightpink));
                    }
                }, 10);
            }
        });
        // Purple tap: rgb(160,32,240) with saturation forced to 1. If no level matches, the value
        // stays at 240/255, about 0.94.
        color_purple.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                color = Color.rgb(160,32,240);
                Color.colorToHSV(color, Hsv);
                Hsv[1]=1.0f;

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                LocalPrefManager.setColorCode(getActivity(), convertColor(color));
                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mypurple));
                    }
                }, 10);
            }
        });
        // Lightgreen tap: stores the undimmed base code, then sends rgb(107,255,1) with its value
        // from the saved level.
        color_lightgreen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalPrefManager.setColorCode(getActivity(), "107255001");
                color = Color.rgb(107,255,1);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.mylightgreen));
                    }
                }, 10);
            }
        });
        // Orange tap: stores the undimmed base code, then sends rgb(255,138,6) with its value from
        // the saved level.
        color_orange.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalPrefManager.setColorCode(getActivity(), "255138006");
                color = Color.rgb(255,138,6);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.myorange));
                    }
                }, 10);
            }
        });
        // Offwhite tap: stores the undimmed base code, then sends rgb(225,255,44) with its value
        // from the saved level.
        color_offwhite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalPrefManager.setColorCode(getActivity(), "225255044");
                color = Color.rgb(225,255,44);
                Color.colorToHSV(color, Hsv);

                String brightnessLevel = LocalPrefManager.getBrightnessLevel(getActivity());

                if (brightnessLevel.contains("0.1"))
                    Hsv[2] = 0.1f;
                else if (brightnessLevel.contains("0.2"))
                    Hsv[2] = 0.2f;
                else if (brightnessLevel.contains("0.3"))
                    Hsv[2] = 0.3f;
                else if (brightnessLevel.contains("0.4"))
                    Hsv[2] = 0.4f;
                else if (brightnessLevel.contains("0.5"))
                    Hsv[2] = 0.5f;
                else if (brightnessLevel.contains("0.6"))
                    Hsv[2] = 0.6f;
                else if (brightnessLevel.contains("0.7"))
                    Hsv[2] = 0.7f;
                else if (brightnessLevel.contains("0.8"))
                    Hsv[2] = 0.8f;
                else if (brightnessLevel.contains("0.9"))
                    Hsv[2] = 0.9f;
                else if (brightnessLevel.contains("1"))
                    Hsv[2]=1.0f;

                color = Color.HSVToColor(Hsv);

                sendData(convertColor(color));

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBulbImage(ContextCompat.getColor(getActivity(), R.color.myoffwhite));
                    }
                }, 10);
            }
        });
    }

    /**
     * Looks up every switch and color view in the inflated layout, then chooses the flat-colors
     * panel as the starting one.
     */
    private void initUI(View view)
    {
        party_night = view.findViewById(R.id.party_night);
        study_room = view.findViewById(R.id.study_room);
        candle_night_dinner = view.findViewById(R.id.candle_night_dinner);
        wedding_night = view.findViewById(R.id.wedding_night);
        romantic_bedroom = view.findViewById(R.id.romantic_bedroom);
        sleeping_time = view.findViewById(R.id.sleeping_time);
        street_lights = view.findViewById(R.id.street_lights);
        cooking_time = view.findViewById(R.id.cooking_time);
        police_siren = view.findViewById(R.id.police_siren);
        glowing_in = view.findViewById(R.id.glowing_in);
        glowing_out = view.findViewById(R.id.glowing_out);
        smooth = view.findViewById(R.id.smooth);

        color_imageview = view.findViewById(R.id.color_imageview);
        color_mustard = view.findViewById(R.id.color_mustard);
        color_yellow = view.findViewById(R.id.color_yellow);
        color_pink = view.findViewById(R.id.color_pink);
        color_cyan = view.findViewById(R.id.color_cyan);
        color_redish = view.findViewById(R.id.color_redish);
        color_yellowish = view.findViewById(R.id.color_yellowish);
        color_lightpink = view.findViewById(R.id.color_lightpink);
        color_lightpinkish = view.findViewById(R.id.color_lightpinkish);
        color_bluish = view.findViewById(R.id.color_bluish);
        color_cyantype = view.findViewById(R.id.color_cyantype);
        color_purple = view.findViewById(R.id.color_purple);
        color_lightgreen = view.findViewById(R.id.color_lightgreen);
        color_orange = view.findViewById(R.id.color_orange);
        color_offwhite = view.findViewById(R.id.color_offwhite);

        // The listener is registered and both panel layouts are found before check() runs. check()
        // fires onCheckedChanged, which changes the visibility of both layouts.
        radiogroup = view.findViewById(R.id.radiogroup);
        radiogroup.setOnCheckedChangeListener(this);

        colors_layout = view.findViewById(R.id.color_layout);
        modes_layout = view.findViewById(R.id.modes_layout);
        // Chooses flat colors at start, so the color panel shows and the modes panel is hidden.
        radiogroup.check(R.id.flat_colors);
        color_imageview.setImageResource(R.drawable.roundshape);
    }

    /**
     * Resets the effect state for a new view: all loops off, glow value at full, and keep_glowing
     * on so that a glow can run once it is set up.
     */
    private void initData()
    {
        Hsv       = new float[]{1.0f,1.0f,0.1f};
        is_Glowout_on   = false;
        is_Glowin_on= false;
        is_police_On= false;
        is_PartyOn  = false;
        brightness_value=1.0f;
        keep_glowing=true;
    }

    /**
     * Sends the code on a new thread and returns at once, so it can be called from the main thread
     * or from an effect loop. The caller gets no result. A failure is only printed. Since each
     * call has its own thread, codes sent close together can go out in any order.
     */
    public void sendData(final String data)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                DatagramSocket socket = null;
                try
                {
                    // The host comes from the bulb.address system property, with a fixed default.
                    // The name is resolved on this worker thread, so the lookup does not block the
                    // caller.
                    InetAddress ipaddress = InetAddress.getByName(System.getProperty("bulb.address", "192.168.4.1"));
                    int portNumber = 8888;
                    // The packet length is the character count. This matches the byte count for
                    // the digit-only codes sent here.
                    int arrayLength = data.length();
                    byte array[] = data.getBytes();
                    DatagramPacket pktSend = new DatagramPacket(array , arrayLength , ipaddress , portNumber);
                    // A new unbound socket for every send, closed whether or not the send succeeds.
                    socket = new DatagramSocket();
                    socket.send(pktSend);
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (socket != null)
                        socket.close();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Synchronized because the main thread and the effect threads both call it and it writes
     * shared fields. Channels come from Color.red, green and blue, each in 0 to 255, so the result
     * is always nine digits.
     */
    public synchronized String convertColor(int color)
    {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);

        // Each channel becomes three zero-padded digits, e.g. "255010000"
        redText = Integer.toString(red);
        greenText = Integer.toString(green);
        blueText = Integer.toString(blue);

        // Pads each channel to three digits. For example, red 7, green 42 and blue 255 give
        // "007042255".
        if (red < 10)
            redText = "00" + red;
        else if (red < 100)
            redText = "0" + red;
        if (green < 10)
            greenText = "00" + green;
        else if (green < 100)
            greenText = "0" + green;
        if (blue < 10)
            blueText = "00" + blue;
        else if (blue < 100)
            blueText = "0" + blue;
        // Also kept in a field. The method is synchronized, so threads calling it at once don't
        // mix each other's channels.
        colorCode = redText + greenText + blueText;
        return colorCode;
    }

    /**
     * Stops everything the fragment started before the base class runs its own cleanup.
     */
    @Override
    public void onDestroy()
    {
        // Drops posted bulb updates, sends, setups and thread starts. A thread whose start was
        // still pending is never started.
        handler.removeCallbacksAndMessages(null);
        mode_handler.removeCallbacksAndMessages(null);
        // Already running loops exit after their current sleep, once they see these flags cleared.
        // The stop marker also ends a glow's fade or ramp, as its switch turned off does.
        brightness_value = 2.0f;
        is_Glowin_on = false;
        is_Glowout_on = false;
        is_police_On = false;
        is_PartyOn = false;
        super.onDestroy();
    }

    /**
     * Shows the panel that matches the chosen segment and hides the other. Any other id leaves
     * both panels as they are.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch (checkedId)
        {
            case R.id.flat_colors:
                colors_layout.setVisibility(View.VISIBLE);
                modes_layout.setVisibility(View.GONE);
                break;
            case R.id.effect:
                modes_layout.setVisibility(View.VISIBLE);
                colors_layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Tints the bulb image in the host activity. getActivity() is checked for null, because the
     * posts that call this run later and the fragment may have been detached by then.
     */
    public void setBulbImage(int intColor)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.setBulbImageFilter(intColor);
    }
}
