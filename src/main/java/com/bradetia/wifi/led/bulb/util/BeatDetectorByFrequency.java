package com.bradetia.wifi.led.bulb.util;

import android.media.audiofx.Visualizer;

/**
 * Listens to an audio session's FFT through a Visualizer and tells of a beat in the low, mid or
 * high band when that band's energy in a frame jumps well above its recent average.
 */
public class BeatDetectorByFrequency {

    public interface OnBeatDetectedListener {
        void onBeatDetectedLow();

        void onBeatDetectedMid();

        void onBeatDetectedHigh();
    }

    /** Upper bounds of the low and mid bands, in Hz; the high band is all above. */
    private static final int LOW_MAX_HZ = 250;
    private static final int MID_MAX_HZ = 4000;
    /** How many frames make the recent average, and how far above it a beat is. */
    private static final int HISTORY_FRAMES = 40;
    private static final float BEAT_RATIO = 1.5f;

    private final Visualizer visualizer;
    private final float[][] history = new float[3][HISTORY_FRAMES];
    private int frames;
    private OnBeatDetectedListener onBeatDetectedListener;

    public BeatDetectorByFrequency(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                onFrame(fft, samplingRate);
            }
        }, Visualizer.getMaxCaptureRate(), false, true);
        visualizer.setEnabled(true);
    }

    public void setOnBeatDetectedListener(OnBeatDetectedListener listener) {
        onBeatDetectedListener = listener;
    }

    public void release() {
        visualizer.setEnabled(false);
        visualizer.release();
    }

    /**
     * fft holds the real and imaginary parts of bins 1 to n/2 - 1 from index 2 on; bin k stands at
     * k * samplingRate / n, samplingRate being in mHz.
     */
    private void onFrame(byte[] fft, int samplingRate) {
        float[] energy = new float[3];
        int bins = fft.length / 2;
        for (int k = 1; k < bins; k++) {
            float re = fft[2 * k], im = fft[2 * k + 1];
            long hz = (long) k * samplingRate / 1000 / fft.length;
            int band = hz <= LOW_MAX_HZ ? 0 : hz <= MID_MAX_HZ ? 1 : 2;
            energy[band] += re * re + im * im;
        }
        int count = Math.min(frames, HISTORY_FRAMES);
        for (int band = 0; band < 3; band++) {
            float sum = 0;
            for (int i = 0; i < count; i++) {
                sum += history[band][i];
            }
            boolean isBeat = count > 0 && energy[band] > BEAT_RATIO * sum / count;
            history[band][frames % HISTORY_FRAMES] = energy[band];
            if (isBeat && onBeatDetectedListener != null) {
                if (band == 0) {
                    onBeatDetectedListener.onBeatDetectedLow();
                } else if (band == 1) {
                    onBeatDetectedListener.onBeatDetectedMid();
                } else {
                    onBeatDetectedListener.onBeatDetectedHigh();
                }
            }
        }
        frames++;
    }
}
