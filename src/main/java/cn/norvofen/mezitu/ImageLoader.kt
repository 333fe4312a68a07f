/*
 * Builds Glide image requests and saves bitmaps to the media store. loadImage asks needsReferer
 * which path to take: a GlideUrl with browser-like headers from buildGlideUrl plus an
 * ImageSizeTransform, or the bare url string, both fading in over 300 ms. saveWallpaperImage
 * inserts the bitmap, retries once after creating the camera folder, and hands the resulting
 * content uri to another activity.
 */
package cn.norvofen.mezitu

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import cn.norvofen.mezitu.transform.ImageSizeTransform
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import java.io.File

class ImageLoader {

    companion object ImageHelper {

        /**
         * Decides which branch loadImage takes; the result here is false whatever the url.
         */
        fun needsReferer(url: String): Boolean = false

        /**
         * 带有referer的请求方式
         */
        fun buildGlideUrl(url: String, referer: String): GlideUrl {
            val headerBuilder = LazyHeaders.Builder()
                .addHeader("Pragma", "no-cache")
                .addHeader("Accept-Encoding", "gzip, deflate")
                .addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")
                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                .addHeader("Accept", "image/webp,image/apng,image/*,*/*;q=0.8")

            // Branches are tested in order, so a url containing both "zitu" and "mmonly" takes the
            // first, which uses a fixed Referer and ignores the referer argument; "mmonly" urls
            // use the caller's referer, and any other url keeps only the common headers.
            when {
                url.contains("zitu") ->
                    headerBuilder.addHeader("Host", "i.meizitu.net")
                        .addHeader("Referer", "http://www.mzitu.com/")
                url.contains("mmonly") ->
                    headerBuilder.addHeader("Host", "t1.mmonly.cc")
                        .addHeader("Referer", referer)
                else -> {
                    // do nothing
                }
            }
            return GlideUrl(url, headerBuilder.build())
        }

        fun loadImage(
            requestManager: RequestManager,
            url: String,
            referer: String
        ): RequestBuilder<Drawable> {
            // Each branch builds its own RequestBuilder, and the caller still has to attach the
            // result to a target for anything to load.
            return if (needsReferer(url)) {
                requestManager.load(buildGlideUrl(url, referer))
                    .apply(RequestOptions().transform(ImageSizeTransform(0, 0)))
                    .transition(DrawableTransitionOptions().crossFade(300))
            } else {
                requestManager.load(url)
                    .apply(RequestOptions())
                    .transition(DrawableTransitionOptions().crossFade(300))
            }
        }

        fun saveWallpaperImage(context: Context, wallpaper: Bitmap): Boolean {
            val intent = Intent(Intent.ACTION_ATTACH_DATA)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra("mimeType", "image/*")
            // insertImage returns the new content uri as a string, or null when the insert fails,
            // which decides whether the retry below runs.
            val imageUri =
                MediaStore.Images.Media.insertImage(context.contentResolver, wallpaper, null, null)
            if (imageUri == null) {
                // The second insert runs only after DCIM/Camera exists on external storage; if it
                // still returns null the method returns false and starts nothing.
                ensureCameraDirectory()

                val imageUri2 =
                    MediaStore.Images.Media.insertImage(
                        context.contentResolver,
                        wallpaper,
                        null,
                        null
                    )
                if (imageUri2 == null) {
                    //save error
                    return false
                } else {
                    intent.data = Uri.parse(imageUri2)
                    context.startActivity(intent)
                }
            } else {
                intent.data = Uri.parse(imageUri)
                context.startActivity(intent)
            }
            // True means the uri was handed to startActivity, not that the receiving app used it.
            return true
        }

        private fun ensureCameraDirectory() {
            // 获取外部存储目录
            val sdCardDir = Environment.getExternalStorageDirectory()
            if (sdCardDir != null) {
                // 获取完整路径
                val path = File(sdCardDir, "DCIM/Camera")
                if (!path.exists()) {
                    path.mkdirs()
                }
            }
        }

    }

}
