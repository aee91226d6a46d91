package com.bradetia.wifi.led.bulb.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls across it from the right edge out at the left, one pass
 * after another until it is paused.
 */
public class ScrollTextView extends TextView {

    private final Scroller scroller;
    private int rndDuration = 10000;
    private boolean isPaused = true;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    /**
     * The time of one pass in ms.
     */
    public void setRndDuration(int duration) {
        rndDuration = duration;
    }

    /**
     * Starts a pass from the start: the text enters at the right edge.
     */
    public void startScroll() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textWidth = (int) getPaint().measureText(getText().toString());
        isPaused = false;
        scroller.startScroll(-width, 0, width + textWidth, 0, rndDuration);
        invalidate();
    }

    /**
     * Stops the text where it is.
     */
    public void pauseScroll() {
        isPaused = true;
        scroller.forceFinished(true);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!isPaused && scroller.isFinished()) {
            startScroll();
        }
    }
}
