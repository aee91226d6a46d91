package com.bradetia.wifi.led.bulb.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wave across the view whose height follows the last amplitude given, from 0 (flat) to 1 (the
 * full height of the view).
 */
public class WaveFormView extends View {

    private static final float WAVE_LENGTH = 120f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private volatile float amplitude;

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
    }

    /**
     * Called from background threads, so the view redraws through postInvalidate. isPlaying false
     * (the song has ended) lets the wave settle flat.
     */
    public void updateAmplitude(float amplitude, boolean isPlaying) {
        this.amplitude = isPlaying ? amplitude : 0f;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float height = amplitude * middle;
        path.reset();
        path.moveTo(0, middle);
        for (int x = 0; x <= getWidth(); x += 4) {
            path.lineTo(x, middle - height * (float) Math.sin(2 * Math.PI * x / WAVE_LENGTH));
        }
        canvas.drawPath(path, paint);
    }
}
