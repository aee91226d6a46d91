package com.bradetia.wifi.led.bulb.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.skydoves.colorpickerview.ColorPickerView;

/**
 * The colour wheel of the RGB screen: the library's ColorPickerView, inflated from
 * rgbfragment_layout.
 */
public class ColorPicker extends ColorPickerView {

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
