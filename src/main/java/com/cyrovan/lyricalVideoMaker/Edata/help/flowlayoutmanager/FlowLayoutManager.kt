/*
 * Each layout pass attaches and places every item, not only the ones on screen, and records the
 * height of all lines. Scrolling then only moves the placed children, with scrollOffset kept
 * between zero and the amount by which that height passes the view's height.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help.flowlayoutmanager

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the items out left to right and starts a new line when the next one does not fit the
 * width; the lines scroll vertically when they pass the height.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    private var scrollOffset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Starting each pass from an empty layout lets the views be taken back from the recycler's
        // scrap.
        detachAndScrapAttachedViews(recycler)
        val right = width - paddingRight
        var left = paddingLeft
        var top = paddingTop
        var lineHeight = 0
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val params = view.layoutParams as RecyclerView.LayoutParams
            val itemWidth = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
            val itemHeight = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            // A line breaks only if it already holds an item, so an item wider than the space sits
            // alone on its line. Example: at width 1000 with items 400 wide, items fit at 0 and
            // 400, and 800 + 400 > 1000 wraps.
            if (left + itemWidth > right && left > paddingLeft) {
                left = paddingLeft
                top += lineHeight
                lineHeight = 0
            }
            layoutDecoratedWithMargins(view, left, top, left + itemWidth, top + itemHeight)
            left += itemWidth
            lineHeight = maxOf(lineHeight, itemHeight)
        }
        contentHeight = top + lineHeight + paddingBottom
        // The content may have shrunk since the last scroll, and the children were placed
        // unscrolled, so they are shifted by the kept offset.
        scrollOffset = scrollOffset.coerceIn(0, maxScroll())
        offsetChildrenVertical(-scrollOffset)
    }

    override fun canScrollVertically() = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val consumed = (scrollOffset + dy).coerceIn(0, maxScroll()) - scrollOffset
        scrollOffset += consumed
        offsetChildrenVertical(-consumed)
        return consumed
    }

    private fun maxScroll() = maxOf(0, contentHeight - height)
}
