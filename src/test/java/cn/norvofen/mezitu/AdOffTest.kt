/*
 * Robolectric test that serves gallery data with every "value": "1" rewritten to "0". It then
 * checks that the ad flag turns off, stays off after a reload, and that the viewer hides its ad
 * banner.
 */
package cn.norvofen.mezitu

import android.content.Intent
import android.view.View
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdOffTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() {
            val data = File("target/gallery-ad-off.json")
            // A plain text replace that needs exactly this spacing; if nothing matches, the data
            // is written out unchanged.
            data.writeText(File("stubs/gallery.json").readText().replace("\"value\": \"1\"", "\"value\": \"0\""))
            Gallery.start(data)
        }

        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    @Test
    fun servedShowAdZeroTurnsAdsOffForGoodAndHidesTheBanner() {
        waitUntil { !AppPrefs.isShowAd() }
        // Reloading before asserting again checks the flag as load reads it back.
        AppPrefs.load()
        assertFalse(AppPrefs.isShowAd())

        val images = serverImages(serverAlbums()[0])
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("data", images)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.adView).visibility)
    }
}
