package cn.norvofen.mezitu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as the host does (README: `mvn test -Dtest=StartApp`): the gallery server
 * stand-in, then the Application from the manifest and MainActivity. Prints the album titles on
 * screen once the first page shows and saves the home screen as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun startServer() = Gallery.start()
        @JvmStatic @AfterClass fun stopServer() = Gallery.stop()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.contentRv)
        waitUntil(30_000) {
            grid.childCount > 0 && (0 until grid.childCount).all {
                grid.getChildAt(it).findViewById<ImageView>(R.id.thumb_iv).drawable != null
            }
        }
        grid.texts(R.id.title_tv).forEach { println(it) }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // the thumbnails' cross-fade starts at the first draw: the second shows its end
        screen.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        screen.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("home screen: target/home.png")
    }
}
