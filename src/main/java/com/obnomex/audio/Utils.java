package com.obnomex.audio;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Small helpers of the audio module.
 */
public class Utils {

    /**
     * The color the context's theme gives the attribute (for example
     * R.attr.color_p4pAudio_notification_accent), or 0 (transparent) when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
