/*
 * Robolectric tests of FlowActivity, the grid of one album's images: loading, opening the viewer
 * at the tapped image and returning the last page, the empty-album toast, the retry footer after a
 * failed load, and deleting the album on the server. Albums are chosen by index from the live
 * server list, so the expectations follow the order of the stub data. Stopping and starting
 * Gallery inside a test makes the server go away and come back.
 */
package cn.norvofen.mezitu

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.entity.Image
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    private fun openAlbum(album: Album): FlowActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FlowActivity::class.java).putExtra("album", album)
        return Robolectric.buildActivity(FlowActivity::class.java, intent).setup().get()
    }

    private fun FlowActivity.grid() = findViewById<RecyclerView>(R.id.contentRv)

    /** The footer the grid shows last: loading or error. */
    private fun FlowActivity.footer() = grid().run { (getChildAt(childCount - 1) as? ViewGroup)?.getChildAt(0) as? TextView }

    @Test
    fun albumShowsItsImagesAndATapOpensTheViewerThere() {
        val album = serverAlbums()[0]
        val flow = openAlbum(album)
        waitUntil { flow.grid().adapter!!.itemCount == 3 && flow.grid().childCount == 3 } // no footer left
        assertEquals("春日花园", flow.findViewById<TextView>(R.id.title_tv).text)
        assertEquals(View.GONE, flow.findViewById<View>(R.id.actionTv).visibility)

        flow.grid().item(1).findViewById<View>(R.id.thumb_iv).performClick()
        val intent = nextStarted()!!
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        // The index extra is the zero-based position tapped, 1, while the viewer's page text is
        // one-based: 2/3.
        assertEquals(1, intent.getIntExtra("index", -1))
        @Suppress("UNCHECKED_CAST")
        val images = intent.getSerializableExtra("data") as List<Image>
        assertEquals(serverImages(album).map { it.url }, images.map { it.url })
        // serverImages sets albumUrl itself, so this checks that the screen puts the album's link
        // on every image it passes.
        assertTrue(images.all { it.albumUrl == album.descUrl })

        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        val pageTv = detail.findViewById<TextView>(R.id.page_tv)
        assertEquals("2/3", pageTv.text)
        detail.findViewById<ViewPager>(R.id.content_vp).currentItem = 2
        assertEquals("3/3", pageTv.text)
        val menu = detail.findViewById<View>(R.id.menu_layout)
        // Taps on an image page toggle the menu from VISIBLE to GONE and back; each state is
        // polled rather than read at once.
        waitUntil { menu.visibility == View.VISIBLE }
        val pager = detail.findViewById<ViewPager>(R.id.content_vp)
        // Only pages the pager has built are its children; the first of them is tapped, whatever
        // position it holds.
        val shown = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.content_iv) }
        shown.first().performClick()
        waitUntil { menu.visibility == View.GONE }
        shown.first().performClick()
        waitUntil { menu.visibility == View.VISIBLE }

        detail.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Back finishes with RESULT_OK and the last page shown, here 2 after moving to the third
        // page.
        assertEquals(2, shadowOf(detail).resultIntent.getIntExtra("index", -1))
    }

    @Test
    fun albumWithoutImagesToasts() {
        openAlbum(serverAlbums().last())
        waitUntil { latestToast() == "图片不存在！" }
    }

    @Test
    fun failedLoadShowsTheErrorFooterThatRetriesOnTap() {
        val album = serverAlbums()[1]
        // Stopping the server before opening makes the first load fail.
        Gallery.stop()
        val flow = openAlbum(album)
        waitUntil { flow.footer()?.text == "加载失败，点击重试" }
        Gallery.start()
        flow.footer()!!.performClick()
        val count = serverImages(album).size
        // After the retry tap the whole album loads, matching the server's image count.
        waitUntil { flow.grid().adapter!!.itemCount == count }
    }

    @Test
    fun deleteAsksTheServerAndCloses() {
        val album = serverAlbums()[4]
        val flow = openAlbum(album)
        flow.findViewById<View>(R.id.actionTv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestToast() == "删除成功" }
        assertTrue(flow.isFinishing)
        // The album is gone from the server list, which drops to 25 albums.
        assertFalse(serverAlbums().any { it.descUrl == album.descUrl })
        assertEquals(25, serverAlbums().size)

        // the server refuses to delete it again, and the screen stays open
        val again = openAlbum(album)
        // The deleted album now has no images, and a second delete is refused.
        waitUntil { latestToast() == "图片不存在！" }
        again.findViewById<View>(R.id.actionTv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestToast() == "删除失败" }
        // A refused delete leaves the screen open, unlike a successful one.
        assertFalse(again.isFinishing)
    }
}
