// Stand-in for Google Mobile Ads NativeAdOptions: default options; the blank stand-in ads take none.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
