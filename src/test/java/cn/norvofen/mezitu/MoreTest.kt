/*
 * Robolectric tests of the favorites entry points and of MoreActivity and SettingsActivity. They
 * cover the empty-favorites toast, opening stored images in FlowActivity, the counts, version,
 * save path and cache size shown, cache cleaning, and the hidden switch after repeated taps.
 * Favorites are seeded directly through ImageDao. MoreActivity is reached by tapping the settings
 * view on a fresh home screen and building the started intent.
 */
package cn.norvofen.mezitu

import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.norvofen.mezitu.database.ImageDao
import cn.norvofen.mezitu.entity.Image
import com.bumptech.glide.Glide
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    private fun openHome() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openMore(): MoreActivity {
        openHome().findViewById<View>(R.id.setting_iv).performClick()
        // openMore consumes the started intent, so later nextStarted calls see only starts made
        // after it.
        return Robolectric.buildActivity(MoreActivity::class.java, nextStarted()!!).setup().get()
    }

    @Test
    fun noFavoritesToastsFromHomeAndMore() {
        openHome().findViewById<View>(R.id.collectBtn).performClick()
        assertEquals("还没有收藏的图片", latestToast())
        // Clears toasts so the second assertion cannot pass on the first toast.
        ShadowToast.reset()
        openMore().findViewById<View>(R.id.collect_layout).performClick()
        assertEquals("还没有收藏的图片", latestToast())
        // Neither tap may start an activity while nothing is stored.
        assertNull(nextStarted())
    }

    @Test
    fun favoritesOpenOverTheStoredImages() {
        val stored = serverImages(serverAlbums()[1]).onEach { ImageDao.insert(it) }
        openHome().findViewById<View>(R.id.collectBtn).performClick()
        val intent = nextStarted()!!
        // Two stored images give collect_count=2 in the open event.
        assertTrue(analyticsEvents().contains("open_collect {collect_count=2}"))
        val flow = Robolectric.buildActivity(FlowActivity::class.java, intent).setup().get()
        assertEquals("我的收藏", flow.findViewById<TextView>(R.id.title_tv).text)
        val grid = flow.findViewById<RecyclerView>(R.id.contentRv)
        // The grid lays out one row per stored image.
        waitUntil { grid.childCount == 2 }
        grid.item(1).findViewById<View>(R.id.thumb_iv).performClick()
        @Suppress("UNCHECKED_CAST")
        val shown = nextStarted()!!.getSerializableExtra("data") as List<Image>
        // The viewer receives the stored list in insertion order.
        assertEquals(stored.map { it.url }, shown.map { it.url })

        openMore().findViewById<View>(R.id.collect_layout).performClick()
        // With favorites present, the More screen's entry opens the flow screen too.
        assertEquals(FlowActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun moreScreenShowsCountsCacheAndPathsAndCleansTheCache() {
        ImageDao.insert(Image().apply { url = "http://gallery-server.example:8081/png/600x600/e57373/x.png" })
        val cached = File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "cached")
        // A 2000-byte file in Glide's photo cache directory; the displayed size is expected to
        // begin with 2.0.
        cached.writeBytes(ByteArray(2000))
        // opened directly, so that no thumbnails of the home grid enter the cache meanwhile
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        val text = { id: Int -> more.findViewById<TextView>(id).text.toString() }
        assertEquals("1张", text(R.id.collect_count_tv))
        assertEquals("1.0", text(R.id.version_tv))
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath, text(R.id.save_path_tv))
        // Polled because the cache size is shown only after setup has returned.
        waitUntil { text(R.id.cache_size_tv).startsWith("2.0") }

        more.findViewById<View>(R.id.clean_cache_layout).performClick()
        waitUntil { latestToast() == "缓存已清除" }
        assertEquals("0B", text(R.id.cache_size_tv))
        // Cleaning must delete the seeded file itself, not just reset the shown size.
        assertFalse(cached.exists())

        more.findViewById<View>(R.id.about_layout).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
        more.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(more.isFinishing)
    }

    @Test
    fun settingsShowsTheVersionAndSwitchesAfterTwentyTaps() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("1.0", settings.findViewById<TextView>(R.id.version_tv).text)
        val connect = settings.findViewById<View>(R.id.connect_tv)
        // Twenty taps show no toast; the switch and its toast come only on the 21st tap.
        repeat(20) { connect.performClick() }
        assertNull(latestToast())
        connect.performClick()
        assertEquals("切换到高清模式", latestToast())
        settings.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(settings.isFinishing)
    }
}
