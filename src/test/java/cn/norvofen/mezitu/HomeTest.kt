/*
 * Robolectric tests of MainActivity's album grid against the local gallery server. They cover the
 * first page with its new and lock marks, load-more page by page until an empty page, error retry,
 * failed load-more and refresh, and opening unlocked and locked albums. Page requests are read
 * back from FirebaseAnalytics log lines starting with get_page, and other events from the
 * Analytics tag. openHome fills the home controller and grid fields that the tests share.
 */
package cn.norvofen.mezitu

import android.content.DialogInterface
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.norvofen.mezitu.entity.Album
import com.blankj.utilcode.util.SPUtils
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    private lateinit var home: ActivityController<MainActivity>
    private lateinit var grid: RecyclerView

    private fun openHome() {
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        grid = home.get().findViewById(R.id.contentRv)
        // Ten items is the first page; childCount > 0 waits for laid-out rows so that item() can
        // find view holders.
        waitUntil { grid.adapter!!.itemCount == 10 && grid.childCount > 0 }
    }

    private fun pagesAsked() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("get_page") }

    @Test
    fun appStartsAndTheFirstPageShowsAlbumsWithTheirMarksAndLoadsMoreUntilAnEmptyPage() {
        assertTrue(RuntimeEnvironment.getApplication() is MztApplication)
        openHome()
        assertTrue(AppPrefs.isShowAd())
        val first = grid.item(0)
        assertEquals(listOf("春日花园", "海边日落", "山间小路", "城市夜景"), grid.texts(R.id.title_tv).take(4))
        assertEquals("3", first.findViewById<TextView>(R.id.total_tv).text.toString())
        assertEquals("107", first.findViewById<TextView>(R.id.view_tv).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.newIv).visibility)
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.lockIv).visibility)
        assertEquals(View.VISIBLE, grid.item(2).findViewById<View>(R.id.lockIv).visibility)
        assertEquals(View.INVISIBLE, grid.item(2).findViewById<View>(R.id.newIv).visibility)

        // Scrolling to the last item asks for the next page: 20 and then 26 items means page 1
        // brought ten albums and page 2 only six.
        for (count in listOf(20, 26)) {
            grid.scrollToPosition(grid.adapter!!.itemCount - 1)
            waitUntil { grid.adapter!!.itemCount == count }
        }
        // Position 25 is the last of the 26 items, so showing it asks for page 3.
        grid.scrollToPosition(25)
        waitUntil { pagesAsked().last() == "get_page {page=3}" }
        settle()
        // the empty page 3 ended load-more: binding the last album again asks for nothing
        grid.adapter!!.notifyDataSetChanged()
        settle()
        // Exactly pages 0 to 3, each once and in order, so the rebinding asked for nothing more.
        assertEquals(listOf(0, 1, 2, 3).map { "get_page {page=$it}" }, pagesAsked())
        assertEquals(26, grid.adapter!!.itemCount)

        home.pause().stop().destroy()
        // Checked after destroy: the count event names page 3, the last page asked for.
        assertTrue(analyticsEvents().contains("view_page_count {page=3}"))
    }

    @Test
    fun errorViewRetriesOnTapAndAFailedLoadMoreToasts() {
        Gallery.stop()
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        grid = home.get().findViewById(R.id.contentRv)
        val errorView = { (grid.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView }
        waitUntil { errorView()?.text == "加载失败，点击重试" }
        Gallery.start()
        errorView()!!.performClick()
        // More than one child means the albums have replaced the lone error view.
        waitUntil { grid.adapter!!.itemCount == 10 && grid.childCount > 1 }

        Gallery.stop()
        grid.scrollToPosition(9)
        // A failed load-more keeps the ten albums already shown and only toasts.
        waitUntil { latestToast() == "加载失败，请稍后重试" }
        assertEquals(10, grid.adapter!!.itemCount)

        // a failed pull-to-refresh stops the spinner, and the next load asks the page that failed
        val refresh = home.get().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Starts the spinner by hand and then calls the layout's private refresh listener through
        // reflection, as a swipe would.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !refresh.isRefreshing }
        Gallery.start()
        grid.adapter!!.notifyDataSetChanged()
        // Twenty items and a last request for page 1 show that the failed page is asked for again
        // rather than skipped.
        waitUntil { grid.adapter!!.itemCount == 20 }
        assertEquals("get_page {page=1}", pagesAsked().last())
    }

    @Test
    fun tapOnAnUnlockedAlbumOpensItAfterTheInterstitial() {
        openHome()
        grid.item(0).performClick()
        val intent = nextStarted()!!
        assertEquals(FlowActivity::class.java.name, intent.component!!.className)
        assertEquals("春日花园", (intent.getSerializableExtra("album") as Album).title)
        // Analytics lines hold the event id, then the parameter map as its toString prints it.
        assertTrue(analyticsEvents().any { it.startsWith("home_click_item {album_title=春日花园") })
    }

    @Test
    fun lockedAlbumOpensAfterTheRewardAndStaysUnlockedToday() {
        openHome()
        grid.item(2).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { analyticsEvents().any { it.startsWith("ad_dialog_cancel {album_title=山间小路") } }
        // Cancelling the reward dialog must open nothing.
        assertNull(nextStarted())

        grid.item(2).performClick()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // A second tap builds a new dialog rather than reusing the dismissed one.
        assertTrue(again !== dialog)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("山间小路", (nextStarted()!!.getSerializableExtra("album") as Album).title)
        // The unlock is stored by album link in the string set under the key unlock.
        assertTrue(SPUtils.getInstance().getStringSet("unlock").contains("http://gallery-server.example:8081/album/3"))

        // a second tap opens it without the dialog, in this screen and after a restart today
        grid.item(2).performClick()
        assertEquals("山间小路", (nextStarted()!!.getSerializableExtra("album") as Album).title)
        // The latest dialog is still the earlier one, so no new dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() === again)
        // This is a fresh activity, so the unlock must come from stored preferences rather than
        // screen state.
        openHome()
        grid.item(2).performClick()
        assertEquals("山间小路", (nextStarted()!!.getSerializableExtra("album") as Album).title)
        assertTrue(ShadowDialog.getLatestDialog() === again)
    }
}
