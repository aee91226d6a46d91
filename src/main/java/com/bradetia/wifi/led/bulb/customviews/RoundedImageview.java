/*
 * A plain View that paints a black outlined circle at its top-left corner.
 */
package com.bradetia.wifi.led.bulb.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class RoundedImageview extends View {

    Paint black_brush_stroke = new Paint();

    public RoundedImageview(Context context) {
        super(context);

        black_brush_stroke.setColor(Color.BLACK);
        black_brush_stroke.setStyle(Paint.Style.STROKE);
        // Width is in pixels and is applied to the outline only, since the style is STROKE.
        black_brush_stroke.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The circle is centered on the view's origin (0,0) with a radius of 10 px, and it is
        // drawn before super.onDraw.
        canvas.drawCircle(0, 0, 10, black_brush_stroke);
        super.onDraw(canvas);
    }
}
