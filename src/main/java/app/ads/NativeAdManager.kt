/*
 * Requests a batch of native ads and keeps them in a list that all instances share through the
 * companion object. loadAds destroys the previous batch and asks the AdLoader for
 * ResponseUtil.maxItems ads. Each arriving ad is added to the list, and the listener is told once
 * that many have arrived. Views then take ads from nativeAds or randomAd and fill a NativeAdView
 * layout with bindNativeAd.
 */
package app.ads

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.calnerel.entity.AppConfig
import com.calnerel.main.AppState
import com.calnerel.main.ResponseUtil
import com.minyue.pianosong.R
import java.util.Random

class NativeAdManager(context: Context?, listener: NativeAdsLoadedListener) {
    private val tag = "NativeUtils"
    private var context: Context?
    private val config: AppConfig
    private val appState: AppState
    private var listener: NativeAdsLoadedListener? = null
    /**
     * Does nothing when no context was given, because the builder then stays null and no request
     * is made.
     */
    fun loadAds() {
        // Each call destroys and discards the previous batch before requesting a new one.
        loadedAds.forEach { it.destroy() }
        loadedAds.clear()
        // count is local to this call, so each batch counts from zero. If fewer than maxItems ads
        // arrive, the listener is never called.
        var count = 0
        val nativeId = config.nativeId
        var builder: AdLoader.Builder? = null
        if (context != null) {
            builder = AdLoader.Builder(context!!, nativeId)
            builder.forNativeAd { nativeAd: NativeAd ->
                loadedAds.add(nativeAd)
                // Notify once every requested ad has arrived.
                if (++count == ResponseUtil.maxItems) {
                    listener?.onNativeAdsLoaded()
                }
            }
            builder.withAdListener(NativeAdListener())

            // Methods in the NativeAdOptions. Builder class can be
            // used here to specify individual options settings.
            builder.withNativeAdOptions(NativeAdOptions.Builder().build())
        }

        if (builder != null) {
            val adLoader = builder.build()
            // Create ad request.
            val adRequest = AdRequest.Builder().build()
            adLoader.loadAds(adRequest, ResponseUtil.maxItems)
        }
    }

    class NativeAdListener : AdListener() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
        }
    }

    companion object {
        /**
         * This list is shared by every NativeAdManager, so a loadAds call on any instance replaces
         * the ads that all views read.
         */
        private val loadedAds: MutableList<NativeAd> = ArrayList()
        val nativeAds: List<NativeAd>
            get() = loadedAds

        /**
         * Picks a random index from 0 until size. With an empty list, nextInt throws
         * IllegalArgumentException.
         */
        val randomAd: NativeAd
            get() = Random().nextInt(nativeAds.size).let { nativeAds[it] }

        /**
         * Returns without change for a null ad. The layout must contain the media and
         * call-to-action views, because both are dereferenced with !!.
         */
        fun bindNativeAd(ad: NativeAd?, adView: NativeAdView) {
            // Some assets are guaranteed to be in every NativeAd.
            if (ad == null) {
                return
            }
            adView.headlineView = adView.findViewById(R.id.contentad_headline)
            adView.mediaView = adView.findViewById(R.id.ad_media)
            adView.mediaView!!.setImageScaleType(ImageView.ScaleType.CENTER_CROP)

            if (adView.headlineView != null) {
                (adView.headlineView as TextView).text = ad.headline
            }
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            ad.mediaContent?.let { adView.mediaView!!.setMediaContent(it) }

            // Call the NativeAdView's setNativeAd method to register the
            // NativeAdObject.
            adView.setNativeAd(ad)

            (adView.callToActionView as TextView?)!!.text = ad.callToAction
        }
    }

    init {
        this.appState = AppState.getInstance()
        config = appState.appConfig
        this.context = context
        this.listener = listener
    }
}
