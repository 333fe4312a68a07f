/*
 * Robolectric tests of DetailActivity opened on the images of the first server album: saving into
 * Pictures behind a storage permission prompt, setting a wallpaper through the media store, and
 * collecting images into the local database. Each test taps a menu view, answers the permission
 * library's activity when it starts, then polls the main looper for the expected toast or started
 * intent. The server started in @BeforeClass must be up before the images field is filled, because
 * each test instance fetches that list when it is constructed.
 */
package cn.norvofen.mezitu

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import cn.norvofen.mezitu.database.ImageDao
import cn.norvofen.mezitu.entity.Image
import com.yanzhenjie.permission.PermissionActivity
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    private val images = serverImages(serverAlbums()[0])

    /**
     * setup() takes the activity through create, start and resume, with the image list in the
     * "data" extra.
     */
    private fun openViewer(data: ArrayList<Image> = images): DetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("data", data)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    /** Answers the storage permission request that the permission library's activity makes. */
    private fun answerStoragePermission(grant: Boolean) {
        // the library's activity first looks for a rationale, then asks in a second start
        var activity: PermissionActivity
        // Each pass consumes one started intent, so any other activity start in between fails the
        // class check. The loop stops at the first instance that actually requested a permission.
        do {
            val request = nextStarted()!!
            assertEquals(PermissionActivity::class.java.name, request.component!!.className)
            activity = Robolectric.buildActivity(PermissionActivity::class.java, request).setup().get()
        } while (shadowOf(activity).lastRequestedPermission == null)
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
        // Granting on the application first makes the app's own permission checks agree with the
        // result delivered below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per requested permission, all the same: two permissions asked and granted
        // give two PERMISSION_GRANTED entries.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    @Test
    fun saveWritesThePngIntoPicturesOnceStorageIsGranted() {
        val viewer = openViewer()
        viewer.findViewById<View>(R.id.save_tv).performClick()
        answerStoragePermission(grant = true)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a1-1.png")
        waitUntil { latestToast() == "保存成功" }
        // Only the first four bytes are compared, which are the PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
        // Matches the save event name and the start of its parameter map, as the analytics class
        // logs them.
        assertTrue(analyticsEvents().any { it.startsWith("save_image {album_url=http://gallery-server.example:8081/album/1") })
    }

    @Test
    fun saveRefusedToasts() {
        openViewer().findViewById<View>(R.id.save_tv).performClick()
        answerStoragePermission(grant = false)
        waitUntil { latestToast() == "保存失败" }
    }

    /** The host's media store, stood in by one that refuses every image. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * A null insert result is how this provider refuses; query likewise finds nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun wallpaperStoresTheImageAndOffersItOrToastsWhenTheStoreRefuses() {
        val wallpaper = openViewer().findViewById<View>(R.id.wallpaper_tv)
        wallpaper.performClick()
        lateinit var attach: Intent
        waitUntil { nextStarted()?.also { attach = it } != null }
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertTrue(attach.data.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))

        // Registered under the media store authority, this provider replaces the store for the
        // rest of this test, so the second tap takes the failure path.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        wallpaper.performClick()
        waitUntil { latestToast() == "设置壁纸失败" }
    }

    @Test
    fun collectStoresAndRemovesTheImageAndEachPageShowsItsOwnState() {
        val viewer = openViewer()
        val collect = viewer.findViewById<TextView>(R.id.collect_tv)
        val pager = viewer.findViewById<ViewPager>(R.id.content_vp)
        collect.performClick()
        assertEquals("已收藏", collect.text)
        assertEquals("收藏成功", latestToast())
        // Exactly one row for the URL shows that a single insert happened.
        assertEquals(1L, ImageDao.countByUrl(images[0].url))

        // Changing page must refresh the button from the stored state of the image now shown.
        pager.currentItem = 1
        assertEquals("收藏", collect.text)
        pager.currentItem = 0
        assertEquals("已收藏", collect.text)

        // a viewer opened again on that first image, as the server lists it, shows it collected,
        // and a tap removes it
        val again = openViewer(serverImages(serverAlbums()[0])).findViewById<TextView>(R.id.collect_tv)
        // These are fresh objects without a database id, so the collected state has to be found by
        // URL.
        assertEquals("已收藏", again.text)
        again.performClick()
        assertEquals("收藏", again.text)
        // The tap removes the stored row, leaving a count of 0.
        assertEquals(0L, ImageDao.countByUrl(images[0].url))
    }
}
