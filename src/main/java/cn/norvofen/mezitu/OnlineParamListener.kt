/*
 * Applies fetched online parameters: a show_ad entry with value 1 enables ads, any other integer
 * disables them, and errors leave the cached switch unchanged.
 */
package cn.norvofen.mezitu

import cn.norvofen.mezitu.entity.OnlineParameter
import cn.norvofen.mezitu.network.ResultCallback

class OnlineParamListener : ResultCallback<List<OnlineParameter>?> {

    override fun onError(e: Exception?) {
        // no logic
    }

    override fun onSuccess(result: List<OnlineParameter>?) {
        // only the show_ad parameter is handled
        result?.forEach {
            if (it.parameterKey == "show_ad") {
                // A non-numeric value makes toInt throw NumberFormatException here.
                val value = it.value.toInt()
                AppPrefs.setShowAd(value == 1)
            }
        }
    }

}
