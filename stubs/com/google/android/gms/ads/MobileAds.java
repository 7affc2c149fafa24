// Stand-in for Google Mobile Ads MobileAds: starting the SDK only logs; the stand-in ads need no setup.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize " + context.getPackageName());
    }
}
