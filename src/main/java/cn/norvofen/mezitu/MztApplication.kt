/*
 * Initialises the app's libraries at process start and closes the Sugar database context on
 * terminate.
 */
package cn.norvofen.mezitu

import android.app.Application
import cn.norvofen.mezitu.ads2.InterstitialAds
import cn.norvofen.mezitu.network.MezituApi
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.MobileAds
import com.orm.SugarContext

class MztApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Must run before AppPrefs is first used, because AppPrefs opens its SPUtils file on first
        // access and SPUtils relies on this app reference.
        Utils.init(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        // restore the cached ad switch
        AppPrefs.load()

        MezituApi.initOnlineParamFetch(OnlineParamListener())
        SugarContext.init(this)

        InterstitialAds.initAd(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        SugarContext.terminate()
    }

}
