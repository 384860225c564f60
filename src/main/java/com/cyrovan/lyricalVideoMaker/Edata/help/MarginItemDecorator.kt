/*
 * Pads every item of a RecyclerView by the same margin on all sides, so two neighbours end up
 * twice the margin apart.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A fixed margin around each item.
 */
class MarginItemDecorator : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // 4 dp at density 2.0 is 8 px.
        val margin = (MARGIN_DP * view.resources.displayMetrics.density).toInt()
        outRect.set(margin, margin, margin, margin)
    }

    companion object {
        private const val MARGIN_DP = 4
    }
}
