package cn.norvofen.mezitu

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import gallery.GalleryServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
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
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMillis ms")
}

/** utilcode's toast draws its own view: its text is in android.R.id.message. */
fun latestToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

fun analyticsEvents(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg }

/** The texts of one view id in the items a RecyclerView shows. */
fun RecyclerView.texts(id: Int): List<String> =
    (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
