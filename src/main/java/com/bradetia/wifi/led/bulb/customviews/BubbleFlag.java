/*
 * A color picker flag that shows a bubble image tinted with the color the picker currently points
 * at.
 */
package com.bradetia.wifi.led.bulb.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bradetia.wifi.led.bulb.R;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.flag.FlagView;

public class BubbleFlag extends FlagView {

    private ImageView bubble;

    public BubbleFlag(Context context, int layout) {
        super(context, layout);
        // The layout passed to the constructor must contain an ImageView with id imageView.
        bubble = findViewById(R.id.imageView);
    }

    @Override
    public void onRefresh(ColorEnvelope colorEnvelope) {
        // A single-color state list gives every view state the envelope's color.
        ImageViewCompat.setImageTintList(
                bubble,
                ColorStateList.valueOf(colorEnvelope.getColor()));
    }
}
