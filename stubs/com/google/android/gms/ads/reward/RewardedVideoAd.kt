// Stand-in for Google Mobile Ads' rewarded video (not served here): no video. It is loaded once
// loadAd is called and, when shown, rewards and closes at once through its listener.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest

interface RewardItem

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdClosed()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        rewardedVideoAdListener?.onRewarded(object : RewardItem {})
        rewardedVideoAdListener?.onRewardedVideoAdClosed()
    }

    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        rewardedVideoAdListener = null
    }
}
