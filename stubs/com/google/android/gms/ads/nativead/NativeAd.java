// Stand-in for Google Mobile Ads NativeAd: a blank native ad (empty texts, no media).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {

    /**
     * Always empty here; the real ad returns its headline text.
     */
    public String getHeadline() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public MediaContent getMediaContent() {
        return null;
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
