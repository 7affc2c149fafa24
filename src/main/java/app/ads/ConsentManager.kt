/*
 * Gathers user consent through the User Messaging Platform and starts the Mobile Ads SDK once
 * consent allows ad requests. requestConsent stores the activity and asks for a consent info
 * update, using EEA debug geography and fixed test device ids. On success it loads and shows the
 * consent form if one is required. Both the check made right after the request and the form's
 * result callback call initializeAds when canRequestAds is true. The initialized flag makes every
 * later call return early.
 */
package app.ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

class ConsentManager {

    private var activity: Activity? = null
    private val initialized = AtomicBoolean(false)
    private val tag = "UMPUtil"
    private lateinit var consentInformation: ConsentInformation

    private val countryCodes = arrayOf(
        "HK", "SG", "MY", "KR", "JP", "TW",
        "AU", "TH", "JP")


    private fun initializeAds() {
        if (initialized.get()) {
            return
        }
        initialized.set(true)
        activity?.let { MobileAds.initialize(it.applicationContext) }

    }

    /**
     * This must run before either private callback, because it assigns the consentInformation and
     * activity fields that they read.
     */
    fun requestConsent(activty: Activity) {
        activity = activty
        val debugSettings = ConsentDebugSettings.Builder(activty.applicationContext)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId("B8F0C995E9C7522EADF4A0203CA094A4")
            .addTestDeviceHashedId("C0E48AD4D0EB753F160DB399C1765723")
            .build()
        val params = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettings)
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(activty.applicationContext)
        consentInformation.requestConsentInfoUpdate(
            activty, params,
            { loadConsentForm(activty, this) },
            { formError -> logConsentError(this, formError) })

        // This check runs before the asynchronous update finishes, so it sees the consent state
        // stored so far. The callbacks repeat the check once the update or the form completes.
        if (consentInformation.canRequestAds()) {
            initializeAds()
        }
    }

    private fun loadConsentForm(activity: Activity, consentManager: ConsentManager) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
        activity
        ) { onConsentFormResult(consentManager, it) }

    }

    /**
     * Logs the error code and message even when formError is null, which prints "null: null". Ads
     * are initialized only if consent now permits them.
     */
    private fun onConsentFormResult(consentManager: ConsentManager, formError: FormError?) {
        Log.w(
            consentManager.tag, String.format("%s: %s",
                formError?.errorCode,
                formError?.message)
        )
        if (consentManager.consentInformation.canRequestAds()) {
            consentManager.initializeAds()
        }
    }

    private fun logConsentError(consentManager: ConsentManager, formError: FormError?) {
        Log.w(
            consentManager.tag, String.format("%s: %s",
                formError?.errorCode,
                formError?.message)
        )
    }
}
