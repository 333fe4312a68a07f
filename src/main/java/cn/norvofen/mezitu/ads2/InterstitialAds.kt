/*
 * Loads an interstitial ad ahead of time and shows it on demand. initAd creates the shared
 * instance, whose init requests the first ad and installs a listener that requests a fresh ad
 * after each close and logs an event when a click leaves the app. showIfReady shows the ad only
 * when one is loaded, and does nothing before initAd has run.
 */
package cn.norvofen.mezitu.ads2

import android.content.Context
import cn.norvofen.mezitu.EventTracker
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class InterstitialAds(context: Context, adId: String) {

    private var interstitialAd: InterstitialAd? = null

    init {
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd(context)
            interstitialAd?.setAdUnitId(adId)
        }
        interstitialAd?.loadAd(AdRequest.Builder().build())
        interstitialAd?.setAdListener(object : AdListener() {

            override fun onAdClosed() {
                // request the next ad
                interstitialAd?.loadAd(AdRequest.Builder().build())
            }

            override fun onAdLeftApplication() {
                EventTracker.logEvent(
                    Utils.getApp(),
                    EventTracker.leftAppKey,
                    ""
                )
            }

            override fun onAdLoaded() {
                LogUtils.d("new ad was loaded")
            }

            override fun onAdOpened() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                LogUtils.d("load interstitialAd failed $errorCode")
            }

        })
    }

    private fun showAd() {
        // If no ad has finished loading, the call is skipped rather than queued, so the caller
        // continues without an ad.
        if (interstitialAd?.isLoaded == true) {
            interstitialAd?.show()
        }
    }

    companion object AdHelper {
        private var instance: InterstitialAds? = null

        fun showIfReady() {
            instance?.showAd()
        }

        fun initAd(context: Context) {
            val adId = "ca-app-pub-0000000000000000/0000000000"
            // Each call replaces the previous instance with a new one and starts a new ad request.
            instance = InterstitialAds(context, adId)
        }
    }

}
