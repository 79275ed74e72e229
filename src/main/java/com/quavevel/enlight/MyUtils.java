/*
 * Builds layout params for LinearLayout and RelativeLayout parents by scaling a width and height
 * given in design units to the display's pixel size.
 */
package com.quavevel.enlight;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Sizes are laid out on a 1080x1920 screen and scaled to this one.
 */
public class MyUtils {

    public static LinearLayout.LayoutParams getParamsL(Context context, int w, int h) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplying before dividing keeps integer precision: w = 540 on a 720-pixel-wide display
        // gives 720 * 540 / 1080 = 360, and any remainder is truncated.
        return new LinearLayout.LayoutParams(metrics.widthPixels * w / 1080, metrics.heightPixels * h / 1920);
    }

    public static RelativeLayout.LayoutParams getParamsR(Context context, int w, int h) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new RelativeLayout.LayoutParams(metrics.widthPixels * w / 1080, metrics.heightPixels * h / 1920);
    }
}
