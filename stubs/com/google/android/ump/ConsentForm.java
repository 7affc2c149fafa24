// Stand-in for the User Messaging Platform ConsentForm: holds the listener told when the consent form closes.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
