/*
 * One-method callback with no arguments and no result, fired once per completed load.
 */
package app.ads

/**
 * Told by NativeAdManager once every requested native ad has loaded.
 */
interface NativeAdsLoadedListener {
    fun onNativeAdsLoaded()
}
