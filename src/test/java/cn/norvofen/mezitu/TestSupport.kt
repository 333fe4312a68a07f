package cn.norvofen.mezitu

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.entity.Image
import com.google.gson.Gson
import gallery.GalleryServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The gallery server stand-in that a test class runs; it starts before the app does. */
object Gallery {
    private var server: GalleryServer? = null

    fun start(dataFile: File = File("stubs/gallery.json")) {
        server = GalleryServer(dataFile).start()
    }

    fun stop() {
        server?.stop()
        server = null
    }
}

/** Runs the main looper, with its clock, until the condition holds. */
fun waitUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMillis ms")
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Gives answers already on their way a moment to arrive and be handled. */
fun settle() = repeat(10) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(30)
}

/** utilcode's toast draws its own view: its text is in android.R.id.message. */
fun latestToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

fun analyticsEvents(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg }

/** The texts of one view id in the items a RecyclerView shows. */
fun RecyclerView.texts(id: Int): List<String> =
    (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

fun RecyclerView.item(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/** The next activity that the app started, from any of its contexts. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The server's albums and images, as the app reads them. */
fun serverAlbums(): List<Album> =
    Gson().fromJson(URL("http://127.0.0.1:8081/albums?page=0&size=100").readText(), Array<Album>::class.java).toList()

fun serverImages(album: Album): ArrayList<Image> = Gson().fromJson(
    URL("http://127.0.0.1:8081/images?albumurl=" + URLEncoder.encode(album.descUrl, "UTF-8")).readText(),
    Array<Image>::class.java
).mapTo(ArrayList()) { it.apply { albumUrl = album.descUrl } }
