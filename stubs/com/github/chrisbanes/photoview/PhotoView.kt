// Stand-in for PhotoView (not served here): a plain ImageView that keeps its minimum scale; no
// pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var minimumScale = 1f

    fun setMinimumScale(minimumScale: Float) {
        this.minimumScale = minimumScale
    }
}
