/*
 * Static shortcuts to the context's resources, the compat color helper and the SDK level, plus an
 * instance formatter for durations.
 */
package com.calnerel.main;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * 按当前语言取资源，以及界面用的小工具
 */
public class LocaleUtil {

    public static String getLocalizedString(int resId, Context context) {
        return context.getResources().getString(resId);
    }

    public static String[] getLocalizedStringArray(int resId, Context context) {
        return context.getResources().getStringArray(resId);
    }

    public static int getCompatColor(Context context, int resId) {
        return Helper.getColor(context, resId);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** 毫秒转为 mm:ss */
    public String formatDuration(long ms) {
        long seconds = ms / 1000;
        // Minutes are not capped at 59, so 3,725,000 ms gives 62:05; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
