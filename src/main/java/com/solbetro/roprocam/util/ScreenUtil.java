package com.solbetro.roprocam.util;

import android.content.Context;

public class ScreenUtil {
    /** The system status bar's height in pixels, 0 when the system does not say. */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
