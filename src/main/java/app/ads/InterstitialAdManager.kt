/*
 * Loads and shows one full-screen interstitial at a time through a shared singleton. init picks a
 * context, which is the given activity or else the application instance, and starts the first
 * load. loadAd stores the loaded ad and its load time. showAd installs full-screen callbacks and
 * shows the ad if its load time passes the three-hour check. Otherwise it starts a new load and
 * calls the close listener at once. Once an ad has appeared, the adShowed flag makes the next
 * showAd call skip showing.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.calnerel.entity.AppConfig
import com.calnerel.main.AppExtend
import com.calnerel.main.AppState
import com.calnerel.main.ResponseUtil
import java.util.Date

class InterstitialAdManager {
    private var adShowed = false
    val logTag = "InterstitialUtils"
    private var tag = "InterstitialUtils"
    private var interstitialAd: InterstitialAd? = null
    private var loadTime: Long = 0
    private var config: AppConfig
    private var appState: AppState
    private var context: Context? = null
    private var adShowing = false
    private var closeListener: InterstitialCloseListener? = null
    /**
     * Returns without loading when both the activity and the application instance are null,
     * because loadAd needs a non-null context.
     */
    fun init(activity: Activity?) {
        context = activity
        if (activity == null) {
            context = AppExtend.instance
        }
        if (context == null) {
            return
        }
        loadAd()
    }

    /**
     * The constructor is private, so the companion instance is the only instance.
     */
    private constructor() {
        appState = AppState.getInstance()
        config = appState.appConfig
    }

    fun getAdShowed(): Boolean {
        return adShowed
    }

    fun setAdShowed(adShowed: Boolean) {
        this.adShowed = adShowed
    }

    fun loadAd() {
        var unitId = "ca-app-pub-0000000000000000/0000000000"
        val adRequest = AdRequest.Builder().build()
        val interId = config.interId
        // A configured id replaces the fallback only when it is non-null and at least 10
        // characters long. For example, a 9-character id keeps the fallback.
        if (interId != null && interId.length >= 10) {
            unitId = interId
        }
        InterstitialAd.load(
            context!!,
            unitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(logTag, "Ad was loaded.")
                    // The qualified name is needed because the callback parameter shadows the
                    // field.
                    this@InterstitialAdManager.interstitialAd = interstitialAd
                    loadTime = Date().time
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(logTag, adError.message)
                    interstitialAd = null
                    adShowed = false
                }
            })
    }

    fun showAd(adCloseListener: InterstitialCloseListener, myActivity: Activity) {
        if (interstitialAd != null) {
            // The callbacks are installed again on every call, so they close over the current
            // adCloseListener.
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(logTag, "Ad was dismissed.")
                    adShowed = false
                    adCloseListener.onAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(logTag, "Ad failed to show.")
                    adShowed = false
                    interstitialAd = null
                    adCloseListener.onAdClosed()
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(logTag, "Ad showed fullscreen content.")
                    // Set the ad reference to null so you don't show the ad a second time.
                    interstitialAd = null
                    adShowed = true
                }
            }
        }
        context = myActivity
        closeListener = adCloseListener
        Log.d(logTag, "Inter Ads going to show")
        // adShowed is true from onAdShowedFullScreenContent until dismissal, or when set through
        // setAdShowed. While it is true, this call only resets the flag and returns without
        // calling the listener.
        if (adShowed) {
            Log.d(logTag, "Inter Ads already showed")
            adShowed = false
            return
        }
        // The ad is shown only if ResponseUtil.isWithinHours(3, loadTime) accepts its load time.
        // Otherwise a new load starts and the caller is released at once through onAdClosed, so it
        // never waits for an ad.
        if (interstitialAd != null && ResponseUtil.isWithinHours(3, loadTime)) {
            adShowing = false
            Log.d(logTag, "Show Inter Ads")
            interstitialAd!!.show(myActivity)
        } else {
            loadAd()
            Log.d(logTag, "Reload Inter Ads")
            adCloseListener.onAdClosed()
        }
    }

    interface InterstitialCloseListener {
        fun onAdClosed()
    }

    companion object {
        val instance: InterstitialAdManager = InterstitialAdManager()
    }
}
