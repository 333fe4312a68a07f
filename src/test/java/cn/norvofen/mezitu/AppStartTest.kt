package cn.norvofen.mezitu

import android.support.v7.widget.RecyclerView
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    @Test
    fun appStartsAndHomeShowsTheFirstAlbums() {
        assertTrue(RuntimeEnvironment.getApplication() is MztApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.contentRv)
        waitUntil { grid.adapter!!.itemCount == 10 && grid.childCount > 0 }
        assertTrue(grid.texts(R.id.title_tv).contains("春日花园"))
        assertTrue(AppPrefs.isShowAd())
    }
}
