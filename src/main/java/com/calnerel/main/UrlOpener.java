/*
 * Opens a link in whatever app handles it, and retries a market link as the web store page when no
 * app takes it.
 */
package com.calnerel.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 用 ACTION_VIEW 打开链接；没有应用市场时，market:// 链接改用网页版商店。
 */
public class UrlOpener {

    public static void open(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Other links with no handling app are dropped without any message.
            if (url.startsWith("market://")) {
                open(context, url.replace("market://details", "https://play.google.com/store/apps/details")
                        .replace("market://search", "https://play.google.com/store/search"));
            }
        }
    }

    /**
     * Opens this app's own store page.
     */
    public static void openStore(Context context) {
        open(context, "market://details?id=" + context.getPackageName());
    }
}
