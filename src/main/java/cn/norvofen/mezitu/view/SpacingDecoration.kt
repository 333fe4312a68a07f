/*
 * Sets per-item offsets for a two-column grid: full top spacing, a full outer edge and a half
 * inner edge.
 */
package cn.norvofen.mezitu.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = spacing
        outRect.top = spacing
        outRect.right = spacing
        // With spacing 16, position 0 gets left 16 and right 8, and position 1 gets left 8 and
        // right 16, so the middle gap is 8+8=16.
        if (parent.getChildLayoutPosition(view) % 2 != 0) {
            outRect.left = spacing / 2
        } else {
            outRect.right = spacing / 2
        }
    }
}
