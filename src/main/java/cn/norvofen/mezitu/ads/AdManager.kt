/*
 * Holds one interstitial ad and runs its load and show cycle. loadAd builds the ad on its first
 * call and requests content. showAd displays the ad only when it has loaded, reports the close
 * through the callback, then requests the next ad on the same instance. When nothing is loaded,
 * showAd reports a close at once, so callers move on either way.
 */
package cn.norvofen.mezitu.ads

import android.content.Context
import cn.norvofen.mezitu.EventTracker
import cn.norvofen.mezitu.ads2.AdCallback
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class AdManager {
    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    private var interstitialAd: InterstitialAd? = null

    fun loadAd(context: Context?) {
        createAndLoad(context)
    }

    private fun createAndLoad(context: Context?) {
        // The context is used only when the ad is first built. The reload from onAdClosed passes
        // null, but by then the ad already exists, so null never reaches the constructor.
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd(context)
            interstitialAd?.setAdUnitId(adUnitId)
        }
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    fun showAd(callback: AdCallback?) {
        if (interstitialAd != null && interstitialAd!!.isLoaded) {
            // Each show replaces the listener, so only the callback passed to the latest showAd
            // hears the close.
            interstitialAd?.setAdListener(object : AdListener() {
                override fun onAdClosed() {
                    callback?.onAdClosed()
                    // Preload the next ad once this one is dismissed
                    createAndLoad(null)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    LogUtils.d("load interstitialAd failed $errorCode")
                }

                override fun onAdLeftApplication() {
                    EventTracker.logEvent(Utils.getApp(), EventTracker.leftAppKey, "")
                }

                override fun onAdLoaded() {
                    LogUtils.d("new ad was loaded")
                }

                override fun onAdOpened() {

                }
            })

            interstitialAd?.show()

        } else {
            callback?.onAdClosed()
        }
    }
}
