/*
 * Loads and shows rewarded ads through a shared singleton. loadAd runs at most one load at a time,
 * guarded by the loading flag, and skips loading while ads are disabled. It records when each ad
 * arrives. showAd installs full-screen callbacks, then shows the ad only if isRewardAvailable, and
 * otherwise triggers a new load. The close listener is called only from the reward callback, so a
 * caller hears back only when the user earns the reward.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.calnerel.main.AppExtend
import com.calnerel.main.AppState
import com.calnerel.main.ResponseUtil
import java.util.Date

class RewardedAdManager {
    private var loadTime: Long = 0
    private var rewardedAd: RewardedAd? = null
    private var appState: AppState
    val logTag = "mRewardedAd"
    private var activity: Activity? = null
    private var closeListener: RewardedCloseListener? = null
    private var rewardEarned = false
    /**
     * Both load callbacks clear this flag, so a new load can start after either outcome.
     */
    var loading = false
    private var adShowing = false
    init {
        appState = AppState.getInstance()
    }
    /**
     * True only for a held ad whose load time passes the ResponseUtil.isWithinHours(2, loadTime)
     * check.
     */
    fun isRewardAvailable(): Boolean {
        return rewardedAd != null && ResponseUtil.isWithinHours(2, loadTime)
    }

    /**
     * Until showAd has supplied an activity, the application context loads the ad. This does
     * nothing while a load is in flight, or while ads are disabled.
     */
    fun loadAd() {
        val context: Context = activity ?: AppExtend.instance ?: return
        if (loading) {
            return
        }
        val disabled = appState.adsDisabled
        if (disabled) {
            return
        }
        // The flag is set before the asynchronous load starts, so a second call made in the
        // meantime returns early at the loading check.
        loading = true
        val adRequest = AdRequest.Builder().build()
        val unitId = AppState.getInstance().appConfig.rewardId
        RewardedAd.load(context, unitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d(logTag, "Ad was loaded.")
                loading = false
                this@RewardedAdManager.rewardedAd = rewardedAd
                loadTime = Date().time
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(logTag, adError.message)
                rewardedAd = null
                loading = false
            }
        })
    }

    fun showAd(adCloseListener: RewardedCloseListener, myActivity: Activity) {
        if (rewardedAd != null) {
            // Dismissal clears the ad, so the next showAd finds no reward available and reloads. A
            // failure to show keeps the ad for another try.
            rewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(logTag, "Ad was dismissed.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    rewardedAd = null
                    adShowing = false
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(logTag, "Ad failed to show.")
                    adShowing = false
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(logTag, "Ad was shown.")
                    adShowing = true
                }
            }
        }
        activity = myActivity
        closeListener = adCloseListener
        Log.d(logTag, "Inter Ads going to show")
        // adShowing is set true just before show and by onAdShowedFullScreenContent. It is cleared
        // on dismissal or on a failure to show. A call arriving while it is still true only clears
        // it and returns.
        if (adShowing) {
            Log.d(logTag, "Inter Ads already showed")
            adShowing = false
            return
        }
        if (isRewardAvailable()) {
            rewardEarned = false
            adShowing = true
            Log.d(logTag, "Show Inter Ads")
            if (rewardedAd != null) {
                // The activity was just stored from myActivity, so the !! on activity holds here.
                rewardedAd!!.show(activity!!) { rewardItem: RewardItem? ->
                    onUserEarnedReward(
                        this@RewardedAdManager,
                        adCloseListener,
                        rewardItem!!
                    )
                }
            }
        } else {
            loadAd()
            Log.d(logTag, "Reload Inter Ads")
        }
    }

    interface RewardedCloseListener {
        fun onAdClosed()
    }

    companion object {
        val instance: RewardedAdManager = RewardedAdManager()

        /**
         * Logs the earned reward and calls the close listener. This is the class's only call of
         * onAdClosed.
         */
        private fun onUserEarnedReward(
            rewardedAdManager: RewardedAdManager,
            adCloseListener: RewardedCloseListener,
            rewardItem: RewardItem
        ) {
            val rewardAmount = rewardItem.amount
            val rewardType = rewardItem.type
            Log.d(rewardedAdManager.logTag, "User earned the reward.")
            adCloseListener.onAdClosed()
        }
    }
}
