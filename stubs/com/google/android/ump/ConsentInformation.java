// Stand-in for the User Messaging Platform ConsentInformation: an update answers success at once and ads may always be requested; the asks are counted.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    /** How many consent info updates the app has asked for (read by tests). */
    public static int updateRequests;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        updateRequests++;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /**
     * Fixed true; the real value depends on the stored consent status.
     */
    public boolean canRequestAds() {
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
