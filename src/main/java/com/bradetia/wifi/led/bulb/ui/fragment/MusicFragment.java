/*
 * Drives a networked colour light from sound, using either a song from the device's media store
 * played through a MediaPlayer or the microphone level read from a MediaRecorder. Both paths split
 * a stored colour code into three-digit red, green and blue groups and turn it into HSV. They then
 * replace the value channel with a loudness figure and hand the result through convertColor to
 * sendData, which sends it as UDP datagrams. The listeners set in setListeners move the screen
 * between a home state, a song list, a player with waveform and a recording view. Worker threads
 * for mic polling, the random colour cycle and each send share volatile flags with the UI
 * callbacks, and releaseResource clears those flags and frees the recorder, player, visualizer and
 * threads.
 */
package com.bradetia.wifi.led.bulb.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bradetia.wifi.led.bulb.R;
import com.bradetia.wifi.led.bulb.customviews.ScrollTextView;
import com.bradetia.wifi.led.bulb.customviews.WaveFormView;
import com.bradetia.wifi.led.bulb.data.pref.LocalPrefManager;
import com.bradetia.wifi.led.bulb.ui.activity.MainActivity;
import com.bradetia.wifi.led.bulb.util.BeatDetectorByFrequency;
import com.bradetia.wifi.led.bulb.util.FileUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that permission results forwarded from
 * onRequestPermissionsResult come back to this fragment, where only a permanent denial leads to
 * any action.
 */
public class MusicFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private WaveFormView waveFormView;
    private SwitchCompat random_color_btn;
    private ImageButton cross_visualizer, show_visualizer, back_btn, stop_btn;
    private TextView back_txt, currentduration_tv, totalduration_tv, random_textview;
    private Button music_btn, recording_btn;
    private LinearLayout mediaplayer_layout;
    private RelativeLayout backbtn_layout, visualizer_layout;
    private ListView name_listview;
    private Cursor cursor;
    private ArrayList<String> name_arraylist, path_arraylist;
    private double currentduration, totalduration;
    private Handler handler = new Handler(), seekhandler = new Handler();
    private String mycurrenttime;
    private boolean my_music_started, my_recording_started;
    /**
     * HSV scratch arrays of three floats each, written in place by Color.colorToHSV. dynamic_hsv
     * serves the visualizer in fixed-colour mode, dynamic_hsv_recording serves the mic thread,
     * random_hsv is filled by the random cycle thread and read by the visualizer, and Hsv is used
     * by startRecording and detectbeat.
     */
    private float[] dynamic_hsv, dynamic_hsv_recording, random_hsv, Hsv, blue_Hsv, green_Hsv;
    private MediaPlayer mediaPlayer = null;
    private SeekBar skbr;
    /**
     * These flags are volatile because they are written on the UI thread and read in the loops of
     * worker threads. loop_check keeps the mic loop running, random_thread_ON keeps the colour
     * cycle running, stop_uithread mutes the seek bar refresh, and isStop is true while playback
     * is paused.
     */
    private volatile boolean isStop, isRecording, is_random_on, loop_check, stop_uithread, is_playing_music, music_isON, random_thread_ON;
    private Visualizer audioOutputVisualizer = null;
    private int mediaplayer_sessionid;
    /**
     * Holds the last peak read from the recorder by the capture thread, copied into ampli as a
     * float.
     */
    private double amp = 0;
    float ampli;
    private BeatDetectorByFrequency beatDetectorByFrequency;
    /**
     * Each thread field holds only the most recently started thread of its kind, and
     * releaseResource interrupts whatever it still refers to.
     */
    private volatile Thread audio_capture_thread, data_send_thread, random_new_thread;
    private Runnable audio_capture_runnable;
    private MediaRecorder audiorecorder;
    private ScrollTextView scrolltext;
    private long currentPositionMs = 0;
    private float intensity = 0F;
    /**
     * thread_int is the step of the random colour cycle, running from 1 to 6 and wrapping back to
     * 1. The colour component fields are scratch space that convertColor overwrites on every call.
     */
    private int redComponent, greenComponent, blueComponent, color, random_color, thread_int=1;
    private String redText;
    private String greenText;
    private String blueText;
    private String colorHex;
    /**
     * Holds the last colour string built by the visualizer or beat callbacks. It starts as the
     * full-red code.
     */
    private String my_s = "255000000";
    private static final String TAG = MusicFragment.class.getSimpleName();

    /**
     * Returns a new fragment with no arguments on each call, so all state comes from preferences
     * and the view.
     */
    public static MusicFragment getInstance() {
        return new MusicFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.musicfragment_layout, null);
        // initData must run before initUI, because initUI sets the switch from is_random_on, which
        // initData loads from preferences.
        initData();
        initUI(view);
        // Listeners are attached after initUI has set the switch state, so that setChecked in
        // initUI does not trigger the switch listener or start a colour cycle.
        setListeners();
        // Asks the host for mic and storage access each time the view is created.
        getAudioAndStoragePermission();
        return view;
    }

    /**
     * Delegates to the host activity. Any host other than MainActivity makes the cast throw, and
     * no request is made while the fragment is detached.
     */
    private void getAudioAndStoragePermission() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getAudioAndStoragePermission();
        }
    }

    private void getWriteStoragePermission() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getWriteStoragePermission();
        }
    }

    private void setListeners() {
        // Seek bar units are whole seconds, because seekBarUpdate sets the max to the duration
        // divided by 1000.
        skbr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (mediaPlayer != null) {
                    // Only drags by the user seek the player. The once-a-second setProgress from
                    // seekBarUpdate arrives with b false, so it never feeds back into seekTo. For
                    // example, dragging to 75 seeks to 75000 ms.
                    if (b) {
                        mediaPlayer.seekTo(progress * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        random_color_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored first so that a later song selection, which reads this
                // preference, restarts the cycle to match.
                LocalPrefManager.setRandomMusicOn(getActivity(), isChecked);
                if (isChecked) {
                    runRandomOptionSelectedCommands();
                } else {
                    // Clearing both flags hands colour choice back to the stored colour in the
                    // visualizer callback and lets the cycle loop end. The interrupt cuts its 3 s
                    // sleep short, so the loop sees the cleared flag at once.
                    is_random_on = false;
                    random_thread_ON = false;
                    if (random_new_thread != null) {
                        if (random_new_thread.isAlive()) {
                            random_new_thread.interrupt();
                        }
                    }
                }
            }
        });

        // In music mode this brings the waveform and random switch back after they were hidden
        // with the cross button, and hides the record and music buttons.
        show_visualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waveFormView.setVisibility(View.VISIBLE);
                show_visualizer.setVisibility(View.GONE);
                music_btn.setVisibility(View.INVISIBLE);
                recording_btn.setVisibility(View.INVISIBLE);
                cross_visualizer.setVisibility(View.VISIBLE);
                random_color_btn.setVisibility(View.VISIBLE);
                random_textview.setVisibility(View.VISIBLE);
            }
        });

        cross_visualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In recording mode the cross ends recording. The mic loop stops via loop_check,
                // the recorder is released, and 100 ms later the stored colour is sent so the
                // light returns to its base colour.
                if (my_recording_started) {
                    music_btn.setVisibility(View.VISIBLE);
                    recording_btn.setVisibility(View.VISIBLE);
                    cross_visualizer.setVisibility(View.INVISIBLE);
                    waveFormView.setVisibility(View.INVISIBLE);
                    scrolltext.pauseScroll();
                    isRecording = false;
                    loop_check = false;
                    scrolltext.setVisibility(View.INVISIBLE);
                    stopRecording();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendData(LocalPrefManager.getColorCode(getActivity()));
                        }
                    },100);
                } else if (my_music_started) {
                    random_color_btn.setVisibility(View.INVISIBLE);
                    random_textview.setVisibility(View.INVISIBLE);
                    music_btn.setVisibility(View.VISIBLE);
                    recording_btn.setVisibility(View.VISIBLE);
                    cross_visualizer.setVisibility(View.INVISIBLE);
                    waveFormView.setVisibility(View.INVISIBLE);
                    show_visualizer.setVisibility(View.VISIBLE);
                }
            }
        });

        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playing player is stopped and released here. A paused one is left for
                // releaseResource at the end, which stops and releases whatever player remains.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaplayer_layout.setVisibility(View.GONE);
                    } else {
                        mediaplayer_layout.setVisibility(View.GONE);
                    }
                } else {
                    mediaplayer_layout.setVisibility(View.GONE);
                }
                // Returns every view to the home state, with only the music and record buttons
                // showing, and then frees all audio resources and threads.
                name_listview.setVisibility(View.INVISIBLE);
                backbtn_layout.setVisibility(View.GONE);
                back_btn.setVisibility(View.GONE);
                music_btn.setVisibility(View.VISIBLE);
                recording_btn.setVisibility(View.VISIBLE);
                scrolltext.setVisibility(View.GONE);
                visualizer_layout.setVisibility(View.GONE);
                cross_visualizer.setVisibility(View.GONE);
                waveFormView.setVisibility(View.GONE);
                random_color_btn.setVisibility(View.GONE);
                random_textview.setVisibility(View.GONE);
                releaseResource();
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the back_txt handler step for step, so both back controls leave the same
                // state behind.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaplayer_layout.setVisibility(View.GONE);
                    } else {
                        mediaplayer_layout.setVisibility(View.GONE);
                    }
                } else {
                    mediaplayer_layout.setVisibility(View.GONE);
                }
                name_listview.setVisibility(View.INVISIBLE);
                backbtn_layout.setVisibility(View.GONE);
                back_btn.setVisibility(View.GONE);
                music_btn.setVisibility(View.VISIBLE);
                recording_btn.setVisibility(View.VISIBLE);
                scrolltext.setVisibility(View.GONE);
                visualizer_layout.setVisibility(View.GONE);
                cross_visualizer.setVisibility(View.GONE);
                waveFormView.setVisibility(View.GONE);
                random_color_btn.setVisibility(View.GONE);
                random_textview.setVisibility(View.GONE);
                releaseResource();
            }
        });
        music_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flags decide what the cross button does later, so they are set before
                // anything else.
                my_music_started = true;
                my_recording_started = false;
                cross_visualizer.setVisibility(View.GONE);
                music_btn.setVisibility(View.GONE);
                recording_btn.setVisibility(View.GONE);
                backbtn_layout.setVisibility(View.VISIBLE);
                name_listview.setVisibility(View.VISIBLE);
                back_btn.setVisibility(View.VISIBLE);
                mediaplayer_layout.setVisibility(View.INVISIBLE);
                scrolltext.setVisibility(View.INVISIBLE);
                scrolltext.pauseScroll();
                // Clearing loop_check ends any mic polling loop still running from the recording
                // view.
                loop_check = false;
                show_visualizer.setVisibility(View.GONE);

                if (getActivity() != null) {
                    // Lists songs only when the host reports storage access, otherwise it asks for
                    // it. After a grant the list appears only on the next press, since this
                    // handler does not run again on its own.
                    if (((MainActivity) getActivity()).hasStoragePermission()) {
                        getAllSongsFromSDCARD();
                    } else {
                        getWriteStoragePermission();
                    }
                }
            }
        });

        recording_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRecording toggles the button: the first press starts mic mode, and the next
                // press stops it.
                if (!isRecording) {
                    my_recording_started = true;
                    my_music_started = false;
                    waveFormView.setVisibility(View.VISIBLE);
                    recording_btn.setVisibility(View.INVISIBLE);
                    cross_visualizer.setVisibility(View.VISIBLE);
                    scrolltext.setVisibility(View.VISIBLE);
                    music_btn.setVisibility(View.INVISIBLE);
                    isRecording = true;

                    // Any playing song is stopped and released so that the player and the mic do
                    // not both drive the light.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // Recording starts 30 ms later on the main handler, after the view changes
                    // above are posted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (getActivity() != null) {
                                // Without mic and storage access the request is made again and
                                // nothing is started. The view stays in recording layout, and
                                // isRecording stays true.
                                if (((MainActivity) getActivity()).hasAudioAndStoragePermission()) {
                                    scrolltext.startScroll();
                                    startRecording();

                                    // A Thread can be started only once. A thread still in the NEW
                                    // state is reused, and any other state, including one that has
                                    // finished, gets a fresh thread. loop_check is set before
                                    // start so the loop body runs at least once.
                                    if (audio_capture_thread != null && audio_capture_thread.getState() == Thread.State.NEW) {
                                        loop_check = true;
                                        audio_capture_thread.start();
                                    } else {
                                        loop_check = true;
                                        audio_capture_thread = new Thread(audio_capture_runnable);
                                        audio_capture_thread.start();
                                    }
                                } else {
                                    getAudioAndStoragePermission();
                                }
                            }


                        }
                    }, 30);
                } else {
                    // Second press: hides the waveform, ends the mic loop through loop_check, and
                    // releases the recorder via stopRecording.
                    waveFormView.setVisibility(View.GONE);
                    recording_btn.setText("SPEAK");
                    scrolltext.pauseScroll();
                    isRecording = false;
                    loop_check = false;
                    scrolltext.setVisibility(View.INVISIBLE);
                    stopRecording();
                    music_btn.setVisibility(View.VISIBLE);
                }
                // Both branches hide the song list and player controls, so recording never shares
                // the screen with them.
                show_visualizer.setVisibility(View.GONE);
                back_btn.setVisibility(View.GONE);
                backbtn_layout.setVisibility(View.GONE);
                name_listview.setVisibility(View.GONE);
                mediaplayer_layout.setVisibility(View.GONE);
            }
        });

        // Mic polling loop. Every 50 ms it reads the recorder's peak, which MediaRecorder reports
        // as the maximum absolute amplitude since the previous read, from 0 to 32767. It then
        // sends the stored colour at a brightness that follows that peak.
        audio_capture_runnable = new Runnable() {
            @Override
            public void run() {
                // The check runs once on entry. After that, only loop_check decides when the loop
                // ends, and an interrupt merely wakes the sleep.
                if (audio_capture_thread != null && !audio_capture_thread.isInterrupted()) {
                    while (loop_check) {
                        Log.d(TAG, "audio_capture_runnable = loop check");
                        // While no recorder exists, for example when there is no mic or prepare
                        // failed, the loop only sleeps.
                        if (audiorecorder != null) {
                            try {
                                amp = audiorecorder.getMaxAmplitude();
                                ampli = (float) amp;
                                // Peaks above 5000 set the value channel to amp divided by 32767.
                                // For example, 6553 gives about 0.2, which is sent and drawn
                                // because it is below 0.4. A peak of 20000 gives about 0.61, which
                                // is sent but leaves the waveform unchanged.
                                if (amp > 5000) {
                                    // The colour code is read again on every pass, so a colour
                                    // picked elsewhere takes effect while recording continues.
                                    String my_string_rgb = LocalPrefManager.getColorCode(getActivity());
                                    String red_part = my_string_rgb.substring(0, 3);
                                    String green_part = my_string_rgb.substring(3, 6);
                                    String blue_part = my_string_rgb.substring(6, 9);
                                    color = Color.rgb(Integer.parseInt(red_part), Integer.parseInt(green_part), Integer.parseInt(blue_part));
                                    Color.colorToHSV(color, dynamic_hsv_recording);
                                    float brightness = (float) amp / Short.MAX_VALUE;
                                    dynamic_hsv_recording[2] = brightness;
                                    color = Color.HSVToColor(dynamic_hsv_recording);
                                    sendData(convertColor(color));
                                    if (brightness < 0.4F)
                                        waveFormView.updateAmplitude(brightness, true);
                                } else {
                                    // Quiet input sends the stored colour at a fixed value of 0.1
                                    // and draws a flat waveform, so the light dims but stays on.
                                    String my_string_rgb = LocalPrefManager.getColorCode(getActivity());
                                    String red_part = my_string_rgb.substring(0, 3);
                                    String green_part = my_string_rgb.substring(3, 6);
                                    String blue_part = my_string_rgb.substring(6, 9);
                                    color = Color.rgb(Integer.parseInt(red_part), Integer.parseInt(green_part), Integer.parseInt(blue_part));
                                    Color.colorToHSV(color, dynamic_hsv_recording);
                                    dynamic_hsv_recording[2] = 0.1F;
                                    color = Color.HSVToColor(dynamic_hsv_recording);
                                    sendData(convertColor(color));
                                    waveFormView.updateAmplitude(0.01F, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // A 50 ms pause gives about 20 polls and sends per second.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isStop true means paused. A press while playing pauses the player, flattens the
                // waveform and, 5 ms later, sends the stored colour so the light holds its base
                // colour.
                if (!isStop) {
                    stop_uithread = false;
                    isStop = true;
                    is_playing_music = false;
                    stop_btn.setImageResource(R.mipmap.play_btn_green);
                    waveFormView.updateAmplitude(0.01F, true);
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        // The visualizer is enabled again in both directions;
                        // setEnableOutputVisualizer ignores a missing or released one.
                        setEnableOutputVisualizer();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendData(LocalPrefManager.getColorCode(getActivity()));
                            }
                        },5);
                    }
                } else {
                    // Resume path: restarts the player and calls seekBarUpdate, which starts
                    // another once-a-second refresh on seekhandler.
                    isStop = false;
                    stop_uithread = false;
                    stop_btn.setImageResource(R.mipmap.stop_btn_green);
                    is_playing_music = true;
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                        setEnableOutputVisualizer();
                    }
                    seekBarUpdate();
                }
            }
        });

        name_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list adapter is built over name_arraylist, which is filled in step with
                // path_arraylist, so a position indexes the matching file path.
                String path = path_arraylist.get(position);
                is_playing_music = true;
                try {
                    // The previous song's player goes first so that only one player holds audio at
                    // a time.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // The old player, visualizer and beat detector are released before the new
                    // player is built. createVisualizer attaches a fresh one to the new session
                    // further down.
                    if (audioOutputVisualizer != null) {
                        audioOutputVisualizer.release();
                        audioOutputVisualizer = null;
                    }
                    if (beatDetectorByFrequency != null) {
                        beatDetectorByFrequency.release();
                        beatDetectorByFrequency = null;
                    }


                    // prepare is synchronous and must finish before start. A bad path or
                    // unreadable file throws IOException, which is caught below, and then none of
                    // the later view changes or visualizer setup run.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();


                    // At the end of a song the player is paused instead of released. isStop
                    // becomes true so the next press of the play button restarts it, and
                    // stop_uithread mutes the seek bar refresh.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stop_uithread = true;
                            setEnableOutputVisualizer();
                            if (mediaPlayer != null) {
                                mediaPlayer.pause();
                                isStop = true;
                                stop_btn.setImageResource(R.mipmap.play_btn_green);
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    waveFormView.updateAmplitude(0.01F, false);
                                }
                            }, 15);
                        }
                    });
                    // The session id must be stored before createVisualizer, which attaches the
                    // new Visualizer to this same session.
                    mediaplayer_sessionid = mediaPlayer.getAudioSessionId();
                    beatDetectorByFrequency = new BeatDetectorByFrequency(mediaplayer_sessionid);
                    // Clearing stop_uithread before seekBarUpdate lets the refresh show this
                    // song's duration and position.
                    stop_uithread = false;
                    seekBarUpdate();
                    stop_btn.setImageResource(R.mipmap.stop_btn_green);
                    isStop = false;
                    scrolltext.setVisibility(View.INVISIBLE);
                    music_btn.setVisibility(View.GONE);
                    name_listview.setVisibility(View.GONE);
                    recording_btn.setVisibility(View.GONE);
                    cross_visualizer.setVisibility(View.GONE);
                    mediaplayer_layout.setVisibility(View.GONE);
                    back_btn.setVisibility(View.VISIBLE);
                    backbtn_layout.setVisibility(View.VISIBLE);
                    visualizer_layout.setVisibility(View.VISIBLE);
                    waveFormView.setVisibility(View.VISIBLE);
                    random_color_btn.setVisibility(View.VISIBLE);
                    random_textview.setVisibility(View.VISIBLE);
                    // If the stored preference has random mode on, a new colour cycle starts, so
                    // the visualizer reads random_hsv instead of the stored colour.
                    if (LocalPrefManager.getRandomMusicOn(getActivity()))
                        runRandomOptionSelectedCommands();
                    // Created last, after the old visualizer was released above and the new
                    // session id was stored.
                    createVisualizer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-enables capture on the current visualizer. Any exception from setEnabled, for example on
     * a released instance, is logged and not thrown.
     */
    private void setEnableOutputVisualizer() {
        try {
            if (audioOutputVisualizer != null)
                audioOutputVisualizer.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a thread that steps through six colours, one step every 3000 ms, so a full cycle
     * takes 18 s. Steps 1 to 3 also send a pure red, green or blue at once. Later steps send
     * nothing themselves and leave sending to the visualizer callback. Clearing random_thread_ON,
     * or starting a newer cycle, ends the loop after its current sleep.
     */
    private void runRandomOptionSelectedCommands() {
        is_random_on = true;
        random_thread_ON = true;
        // Resets the step so every new cycle opens with red.
        thread_int = 1;
        random_new_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (random_new_thread != null && !random_new_thread.isInterrupted()) {
                    // Comparing with currentThread makes an older cycle thread exit once a newer
                    // one has replaced random_new_thread.
                    while (random_thread_ON && random_new_thread == Thread.currentThread()) {
                        if (thread_int==1) {
                            sendData("255000000");
                            random_color = Color.rgb(255, 0, 0);
                            Color.colorToHSV(random_color, random_hsv);
                            thread_int++;
                        } else if (thread_int==2) {
                            sendData("000255000");
                            random_color = Color.rgb(0, 255, 0);
                            Color.colorToHSV(random_color, random_hsv);
                            thread_int++;
                        } else if (thread_int==3) {
                            sendData("000000255");
                            random_color = Color.rgb(0, 0, 255);
                            Color.colorToHSV(random_color, random_hsv);
                            thread_int++;
                        }   else if (thread_int==4) {
                            // Steps 4 to 6 force saturation to 1, so their hues come out fully
                            // saturated. The visualizer supplies the value channel when it sends
                            // them.
                            random_color = Color.rgb(255, 2, 42);
                            Color.colorToHSV(random_color, random_hsv);
                            random_hsv[1]=1F;
                            thread_int++;
                        } else if (thread_int==5) {
                            random_color = Color.rgb(175, 69, 44);
                            Color.colorToHSV(random_color, random_hsv);
                            random_hsv[1]=1F;
                            thread_int++;
                        } else if (thread_int==6) {
                            random_color = Color.rgb(216, 166, 69);
                            Color.colorToHSV(random_color, random_hsv);
                            random_hsv[1]=1F;
                            thread_int=1;
                        }
                        try {
                            // An interrupt ends this sleep early; the loop then exits only if
                            // random_thread_ON is cleared or a newer thread has replaced this one.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        random_new_thread.start();
    }

    private void initUI(View view) {
        random_color_btn = view.findViewById(R.id.random_color_btn);
        random_textview = view.findViewById(R.id.random_textview);
        my_music_started = false;
        my_recording_started = false;
        waveFormView = view.findViewById(R.id.my_waveform_view);
        cross_visualizer = view.findViewById(R.id.cross_visualizer);
        show_visualizer = view.findViewById(R.id.show_visualizer);
        back_txt = view.findViewById(R.id.back_txt);
        visualizer_layout = view.findViewById(R.id.visualizer_layout);
        name_listview = view.findViewById(R.id.name_listview);
        stop_btn = view.findViewById(R.id.stop_btn);
        backbtn_layout = view.findViewById(R.id.rl_back_button);
        mediaplayer_layout = view.findViewById(R.id.mediaplayer_layout);
        back_btn = view.findViewById(R.id.back_btn);
        totalduration_tv = view.findViewById(R.id.totalduration_tv);
        currentduration_tv = view.findViewById(R.id.currentduration_tv);
        skbr = view.findViewById(R.id.skbr_musicplayer);
        music_btn = view.findViewById(R.id.music_btn);
        recording_btn = view.findViewById(R.id.recording_btn);
        scrolltext = view.findViewById(R.id.scrolltext);
        // The scrolling prompt shown during recording; startScroll and pauseScroll in the
        // recording handlers control it.
        scrolltext.setText("Say Something in Mic");
        // set scroll duration
        scrolltext.setRndDuration(6000);
        // set color
        scrolltext.setTextColor(Color.GREEN);
        // Start state: only the music and record buttons are visible, and every other control is
        // hidden until a mode is chosen.
        mediaplayer_layout.setVisibility(View.INVISIBLE);
        back_btn.setVisibility(View.INVISIBLE);
        backbtn_layout.setVisibility(View.INVISIBLE);
        name_listview.setVisibility(View.INVISIBLE);
        scrolltext.setVisibility(View.INVISIBLE);
        cross_visualizer.setVisibility(View.GONE);
        show_visualizer.setVisibility(View.GONE);
        waveFormView.setVisibility(View.GONE);
        random_textview.setVisibility(View.INVISIBLE);
        random_color_btn.setVisibility(View.INVISIBLE);
        // Mirrors the stored random preference that initData loaded into is_random_on.
        random_color_btn.setChecked(is_random_on);


    }

    private void initData() {
        // Each array must hold three floats, because Color.colorToHSV writes hue, saturation and
        // value into it in place.
        dynamic_hsv = new float[3];
        dynamic_hsv_recording = new float[3];
        random_hsv = new float[3];
        Hsv = new float[3];
        blue_Hsv = new float[3];
        green_Hsv = new float[3];
        // Starts as paused with the seek refresh muted, so nothing updates until a song is chosen.
        isStop = true;
        isRecording = false;
        // Both random flags come from the stored preference, so the switch and a later song
        // selection agree on the mode.
        is_random_on = LocalPrefManager.getRandomMusicOn(getActivity());
        random_thread_ON = LocalPrefManager.getRandomMusicOn(getActivity());
        loop_check = false;
        stop_uithread = true;
        is_playing_music = false;
        music_isON = true;
        name_arraylist = new ArrayList<>();
        path_arraylist = new ArrayList<>();
    }

    /**
     * Queries external audio through MediaStore and fills the list view. The lists are emptied
     * first, so each press of the music button lists every song once.
     */
    public void getAllSongsFromSDCARD() {
        // Clearing both lists together keeps their positions paired when the query runs again.
        name_arraylist.clear();
        path_arraylist.clear();
        Uri uri;
        // A projection of every column, filtered to rows flagged as music, so other audio files in
        // the store are left out.
        String[] projection = {"*"};
        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cursor = getContext().getContentResolver().query(
                uri,
                projection,
                "is_music != 0",
                null,
                null);

        // A null cursor or an empty result leaves both lists empty, and the list view shows no
        // rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    //display name of the song
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

                    //data/path of the song
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // The DATA column is a file path that the item click later passes to
                    // setDataSource.
                    path_arraylist.add(path);
                    name_arraylist.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The adapter shows only the names. Its positions match path_arraylist, which the item
        // click relies on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, name_arraylist);
        name_listview.setAdapter(adapter);

    }

    /**
     * Opens an outside viewer for the given content and type, granting it read access to the uri.
     */
    private void doTestView(Uri uri, String type) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

    }

    private void createVisualizer() {
        // Capture runs at the fastest rate the platform allows.
        int maxCR = Visualizer.getMaxCaptureRate();
        audioOutputVisualizer = new Visualizer(mediaplayer_sessionid);
        audioOutputVisualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    // Maps a signed byte from -128 to 127 onto the range 0 to just under 1. For
                    // example, 64 gives 192/256 = 0.75.
                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                      byte[] bytes, int samplingRate) {
                        // map the first waveform byte to an intensity between 0 and 1
                        intensity = ((float) bytes[0] + 128) / 256;
                    }

                    // The FFT callback recomputes intensity the same way from its first byte and
                    // is the only callback that sends colours. Both callbacks are enabled by the
                    // two true flags below.
                    public void onFftDataCapture(Visualizer visualizer,
                                                 byte[] bytes, int samplingRate) {
                        // process the fft bytes here
                        Log.d(TAG, "onFftDataCapture =  size");
                        intensity = ((float) bytes[0] + 128) / 256;
                        try {
                            // With random mode off, the base hue comes from the stored colour
                            // code, read again on every capture.
                            if (!is_random_on) {
                                String my_string_rgb = LocalPrefManager.getColorCode(getActivity());
                                String red_part = my_string_rgb.substring(0, 3);
                                String green_part = my_string_rgb.substring(3, 6);
                                String blue_part = my_string_rgb.substring(6, 9);
                                color = Color.rgb(Integer.parseInt(red_part), Integer.parseInt(green_part), Integer.parseInt(blue_part));
                                Color.colorToHSV(color, dynamic_hsv);
                                // Three bands set the value channel. From 0.5 upward the value
                                // follows intensity, from 0.4 up to 0.5 it is fixed at 0.2, and
                                // below 0.4 it is fixed at 0.1. For example, an intensity of 0.3
                                // sends the colour at 0.1.
                                if (intensity >= 0.5) {
                                    dynamic_hsv[2] = intensity;
                                    color = Color.HSVToColor(dynamic_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);

                                    // The waveform is drawn only while is_playing_music is set, so
                                    // after a pause the colour sends continue but the drawing
                                    // stays flat.
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                } else if (intensity >= 0.4 && intensity < 0.5) {
                                    dynamic_hsv[2] = 0.2F;
                                    color = Color.HSVToColor(dynamic_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                } else {
                                    dynamic_hsv[2] = 0.1F;
                                    color = Color.HSVToColor(dynamic_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                }
                            } else {
                                // Random mode keeps the same three bands but takes hue and
                                // saturation from random_hsv, which the cycle thread replaces
                                // every 3 s.
                                if (intensity >= 0.5) {
                                    random_hsv[2] = intensity;
                                    color = Color.HSVToColor(random_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                } else if (intensity >= 0.4 && intensity < 0.5) {
                                    random_hsv[2] = 0.2F;
                                    color = Color.HSVToColor(random_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                } else {
                                    random_hsv[2] = 0.1F;
                                    color = Color.HSVToColor(random_hsv);
                                    my_s = convertColor(color);
                                    sendData(my_s);
                                    if (is_playing_music)
                                        waveFormView.updateAmplitude(intensity, true);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("intensity", String.valueOf(intensity));
                    }
                }, maxCR, true, true);
        // Capture is enabled only after the listener and rate are set.
        setEnableOutputVisualizer();
    }


    /**
     * Zero-pads each channel to three digits, so the result is always nine characters. For
     * example, Color.rgb(5, 64, 200) gives "005064200".
     */
    public String convertColor(int color) {
        redComponent = Color.red(color);
        greenComponent = Color.green(color);
        blueComponent = Color.blue(color);

        redText = Integer.toString(redComponent);
        greenText = Integer.toString(greenComponent);
        blueText = Integer.toString(blueComponent);
        //below statements are just for conversion, convert 12 to 012
        if (redComponent < 10) {
            redText = "00" + redComponent;
        } else if (redComponent < 100) {
            redText = "0" + redComponent;
        }
        if (greenComponent < 10) {
            greenText = "00" + greenComponent;
        } else if (greenComponent < 100) {
            greenText = "0" + greenComponent;
        }
        if (blueComponent < 10) {
            blueText = "00" + blueComponent;
        } else if (blueComponent < 100) {
            blueText = "0" + blueComponent;
        }

        colorHex = redText + greenText + blueText;

        return colorHex;

    }

    /**
     * Sends one colour string as a single UDP datagram to port 8888 at the bulb's address (the
     * bulb.address system property, 192.168.4.1 by default). Each call starts its own thread,
     * since Android refuses network I/O on the main thread, and opens and closes its own socket.
     * data_send_thread only keeps the latest thread.
     */
    public void sendData(final String s) {
        Runnable r1 = new Runnable() {
            @Override
            public void run() {
                try {
                    // The address is resolved again on every send.
                    InetAddress ip = InetAddress.getByName(System.getProperty("bulb.address", "192.168.4.1"));
                    // For the digit strings built by convertColor the character count equals the
                    // byte count, so the packet carries the whole string. Both are locals, so
                    // sends running at once keep their own bytes.
                    int msg_length = s.length();
                    byte[] message = s.getBytes();
                    DatagramPacket p = new DatagramPacket(message, msg_length, ip, 8888);
                    // Each send gets its own socket, which the finally block closes even when send
                    // throws.
                    DatagramSocket socket = new DatagramSocket();
                    try {
                        socket.send(p);
                    } finally {
                        socket.close();
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        // Only the newest send thread is kept in data_send_thread, so releaseResource can
        // interrupt only that one.
        data_send_thread = new Thread(r1);
        data_send_thread.start();
    }

    /**
     * Sends the stored colour once and then maps beats to brightness on its hue: low sets the
     * value to 0.05, mid to 0.5 and high to 1.0. It needs beatDetectorByFrequency, which exists
     * only after a song is chosen.
     */
    public void detectbeat() {
        String my_string_rgb = LocalPrefManager.getColorCode(getActivity());
        String red_part = my_string_rgb.substring(0, 3);
        String green_part = my_string_rgb.substring(3, 6);
        String blue_part = my_string_rgb.substring(6, 9);
        color = Color.rgb(Integer.parseInt(red_part), Integer.parseInt(green_part), Integer.parseInt(blue_part));
        Color.colorToHSV(color, Hsv);
        // The raw stored code is sent as it is, without passing through convertColor.
        sendData(my_string_rgb);
        beatDetectorByFrequency.setOnBeatDetectedListener(new BeatDetectorByFrequency.OnBeatDetectedListener() {
            @Override
            public void onBeatDetectedLow() {
                Hsv[2] = 0.05F;
                MusicFragment.this.color = Color.HSVToColor(Hsv);
                MusicFragment.this.my_s = convertColor(color);
                sendData(my_s);
            }

            @Override
            public void onBeatDetectedMid() {
                Hsv[2] = 0.5F;
                MusicFragment.this.color = Color.HSVToColor(Hsv);
                MusicFragment.this.my_s = convertColor(color);
                sendData(my_s);
            }

            @Override
            public void onBeatDetectedHigh() {
                Hsv[2] = 1.0F;
                MusicFragment.this.color = Color.HSVToColor(Hsv);
                MusicFragment.this.my_s = convertColor(color);
                sendData(my_s);
            }
        });
    }

    private void startRecording() {
        Log.d(TAG, "startRecording");

        // Shows the waveform and sends the stored colour at once, so the light shows its base
        // colour before the first mic reading.
        visualizer_layout.setVisibility(View.VISIBLE);
        waveFormView.setVisibility(View.VISIBLE);
        String my_string_rgb = LocalPrefManager.getColorCode(getActivity());
        // Pads short codes with zeros up to 9 characters so the substring calls below cannot run
        // past the end.
        if (my_string_rgb.length() < 9) {
            do {
                my_string_rgb += "0";
            } while (my_string_rgb.length() < 9);
        }
        String red_part = my_string_rgb.substring(0, 3);
        String green_part = my_string_rgb.substring(3, 6);
        String blue_part = my_string_rgb.substring(6, 9);
        color = Color.rgb(Integer.parseInt(red_part), Integer.parseInt(green_part), Integer.parseInt(blue_part));
        // Hsv receives the base hue here, the same array detectbeat uses.
        Color.colorToHSV(color, Hsv);
        sendData(my_string_rgb);

        if (getActivity() != null) {
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                // A recorder is built only when none exists, so calling again while one is running
                // leaves it in place.
                if (audiorecorder == null) {
                    String filepath = FileUtils.getTempAudioPath(getActivity()).getAbsolutePath();
                    audiorecorder = new MediaRecorder();
                    // MediaRecorder needs this order: source, then output format, then encoder and
                    // output file, all before prepare and start.
                    audiorecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    audiorecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    audiorecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    audiorecorder.setOutputFile(filepath);
                    try {
                        audiorecorder.prepare();
                        audiorecorder.start();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        // An unstarted recorder can't be stopped, so it is let go at once.
                        audiorecorder.release();
                        audiorecorder = null;
                    }
                }
            } else {
                // Without a mic the recorder stays null, and the capture loop only sleeps until
                // loop_check is cleared.
                Toast.makeText(getActivity(), "This device doesn't have a mic!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the waveform, then stops and releases the recorder if one exists. The null field lets
     * the next startRecording build a fresh one.
     */
    private void stopRecording() {
        waveFormView.setVisibility(View.GONE);
        if (audiorecorder != null) {
            audiorecorder.stop();
            audiorecorder.release();
            audiorecorder = null;
        }
    }


    public void seekBarUpdate() {
        // The runnable reschedules itself on seekhandler every 1000 ms whatever the flags say.
        // stop_uithread only skips the body, so the loop keeps running after playback ends.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!stop_uithread) {
                    if (mediaPlayer != null) {
                        long total_time = mediaPlayer.getDuration();
                        skbr.setMax((int) total_time / 1000);
                        long seconds = total_time / 1000;
                        long mins = seconds / 60;
                        long hrs = mins / 60;
                        // Durations of 60 minutes or more show as h:mm:ss. For example, 3725000 ms
                        // gives 3725 s, 62 min and 1 h, so the text is "1:02:05".
                        if (seconds / 60 > 59) {
                            long new_mins = mins % 60;
                            long new_seconds = seconds % 60;
                            if (new_mins < 10 && new_seconds < 10) {
                                String my_time = hrs + ":" + "0" + new_mins + ":" + "0" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else if (new_seconds < 10 && new_mins >= 10) {
                                String my_time = hrs + ":" + new_mins + ":" + "0" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else if (new_seconds >= 10 && new_mins < 10) {
                                String my_time = hrs + ":" + "0" + new_mins + ":" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else {
                                String my_time = hrs + ":" + new_mins + ":" + new_seconds;
                                totalduration_tv.setText(my_time);
                            }
                        } else {
                            long new_seconds = seconds % 60;
                            if (new_seconds < 10 && mins < 10) {
                                String my_time = mins + ":" + "0" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else if (new_seconds < 10 && mins >= 10) {
                                String my_time = mins + ":" + "0" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else if (new_seconds >= 10 && mins < 10) {
                                String my_time = mins + ":" + new_seconds;
                                totalduration_tv.setText(my_time);
                            } else {
                                String my_time = mins + ":" + new_seconds;
                                totalduration_tv.setText(my_time);
                            }
                        }

                        // Position is shown only when the duration is positive. The seek bar
                        // progress is in whole seconds to match its max.
                        if (total_time > 0) {
                            long current_time = mediaPlayer.getCurrentPosition() / 1000;
                            skbr.setProgress((int) current_time);
                            currentPositionMs = mediaPlayer.getCurrentPosition();
                            // The elapsed time uses the same formats. For example, 61000 ms shows
                            // "1:01" and 3661000 ms shows "1:01:01".
                            if (currentPositionMs / 1000 / 60 > 59) {
                                long hrs_change = currentPositionMs / 1000 / 60 / 60;
                                long new_mins = currentPositionMs / 1000 / 60 % 60;
                                long new_secs = currentPositionMs / 1000 % 60;
                                if (new_secs < 10 && new_mins < 10) {
                                    String my_time = hrs_change + ":" + "0" + new_mins + ":" + "0" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else if (new_secs < 10 && new_mins >= 10) {
                                    String my_time = hrs_change + ":" + new_mins + ":" + "0" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else if (new_secs >= 10 && new_mins < 10) {
                                    String my_time = hrs_change + ":" + "0" + new_mins + ":" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else {
                                    String my_time = hrs_change + ":" + new_mins + ":" + new_secs;
                                    currentduration_tv.setText(my_time);
                                }
                            } else {
                                long new_mins = currentPositionMs / 1000 / 60;
                                long new_secs = currentPositionMs / 1000 % 60;
                                if (new_secs < 10 && new_mins < 10) {
                                    String my_time = new_mins + ":" + "0" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else if (new_secs < 10 && new_mins >= 10) {
                                    String my_time = new_mins + ":" + "0" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else if (new_secs >= 10 && new_mins < 10) {
                                    String my_time = new_mins + ":" + new_secs;
                                    currentduration_tv.setText(my_time);
                                } else {
                                    String my_time = new_mins + ":" + new_secs;
                                    currentduration_tv.setText(my_time);
                                }
                            }
                        }
                    }
                }
                // Posting this same runnable again is what keeps the refresh repeating.
                seekhandler.postDelayed(this, 1000);
            }
        });
    }


    @Override
    public void onStop() {
        Log.d(TAG, "On Stop");
        // Leaving the screen frees the mic, player, visualizer and threads, and also ends the
        // colour sends they drive.
        releaseResource();
        super.onStop();
    }

    private void releaseResource() {
        try {
            // The flags are cleared first so the mic and cycle loops end after their current
            // sleep, even if a later step throws.
            loop_check = false;
            random_thread_ON = false;
            if (audiorecorder != null) {
                audiorecorder.stop();
                audiorecorder.release();
                audiorecorder = null;
            }

            if (audio_capture_thread != null) {
                // An interrupt cuts the loop's 50 ms sleep short; loop_check being false then ends
                // the loop.
                if (audio_capture_thread.isAlive())
                    audio_capture_thread.interrupt();
                loop_check = false;
                audio_capture_thread = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (beatDetectorByFrequency != null) {
                beatDetectorByFrequency.release();
                beatDetectorByFrequency = null;
            }

            if (data_send_thread != null) {
                if (data_send_thread.isAlive())
                    data_send_thread.interrupt();
                data_send_thread = null;
            }

            if (random_new_thread != null) {
                if (random_new_thread.isAlive())
                    random_new_thread.interrupt();
                random_new_thread = null;
            }

            if (scrolltext != null)
                scrolltext.pauseScroll();

            // The visualizer is disabled before release so that no capture callback arrives during
            // release.
            if (audioOutputVisualizer != null) {
                audioOutputVisualizer.setEnabled(false);
                audioOutputVisualizer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "On Pause ");
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permission the user has permanently denied opens the app settings dialog; an
        // ordinary denial is ignored.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Checks only write access to external storage, and asks the activity passed in rather than
     * going through MainActivity.
     */
    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
