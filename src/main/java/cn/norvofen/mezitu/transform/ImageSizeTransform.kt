/*
 * Glide bitmap transformation that resizes to the sizes fixed at construction and ignores the
 * outWidth and outHeight that Glide passes in. The disk cache key, equals and hashCode are all
 * derived from those two sizes, so transforms with equal settings share cached results.
 */
package cn.norvofen.mezitu.transform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Scales the bitmap to width x height; a side given as 0 keeps the source's.
 */
class ImageSizeTransform(private val width: Int, private val height: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val targetWidth = if (width > 0) width else toTransform.width
        val targetHeight = if (height > 0) height else toTransform.height
        // No scaling is needed here, so the input bitmap itself is returned; for example, width 0
        // with height equal to the source's height.
        if (targetWidth == toTransform.width && targetHeight == toTransform.height) {
            return toTransform
        }
        return Bitmap.createScaledBitmap(toTransform, targetWidth, targetHeight, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("ImageSizeTransform($width,$height)".toByteArray())
    }

    override fun equals(other: Any?) = other is ImageSizeTransform && other.width == width && other.height == height

    override fun hashCode() = 31 * width + height
}
