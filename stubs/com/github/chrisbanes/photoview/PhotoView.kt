// Stand-in for PhotoView (not served here): a plain ImageView with no pinch zoom, so a minimum
// scale has nothing to bound.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    fun setMinimumScale(minimumScale: Float) {
    }
}
