/*
 * Builds an adaptive anchored banner inside the given LinearLayout and loads it. The adSize getter
 * reads the container's current width and converts it to density-independent units. loadBanner
 * then destroys any earlier banner, empties the container, attaches a new AdView and starts the
 * load. A failed load clears the stored AdView reference through setAdView.
 */
package app.ads

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.calnerel.main.AppState
import com.calnerel.main.Helper

class BannerAdManager(mycontext: Activity, llAds: LinearLayout) {
    private var adView: AdView? = null
    private var tag = "SearchFrag"
    private var appState: AppState
    private var activity: Activity
    private var helper: Helper? = null
    private var adContainer: LinearLayout

    init {
        this.appState = AppState.getInstance()
        this.activity = mycontext
        this.adContainer = llAds
    }

    /**
     * This is computed on every read, so it uses the container width at the moment loadBanner asks
     * for it. Example: a container 1080 px wide at density 2.75 gives 1080 / 2.75 = 392.7, which
     * is truncated to 392 dp.
     */
    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainer.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
        }

    // Show Banner
    fun loadBanner(view: View?, addAtTop: Boolean, viewSpace: Float) {
        helper = Helper(activity, null)
        adContainer.visibility = View.VISIBLE
        // An earlier banner of this manager is destroyed before the new one takes its place.
        adView?.destroy()
        adView = AdView(activity)
        val bannerId = AppState.getInstance().appConfig.bannerId
        Log.i(tag, "Banner ID:$bannerId")
        adView!!.adUnitId = bannerId
        adView!!.adSize = adSize
        val adRequest = AdRequest.Builder().build()
        // Clearing the container first leaves the new AdView as its only child.
        adContainer.removeAllViews()
        adView?.let { adContainer?.addView(it) }
        adView!!.loadAd(adRequest)
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.i(tag, "banner loaded")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // On failure the manager drops its reference, so the next loadBanner call has no
                // earlier banner to destroy.
                setAdView(null)
                Log.e("list banner load error", "" + adError.message)
            }
        }
    }

    fun setAdView(adView: AdView?) {
        this.adView = adView
    }
}
