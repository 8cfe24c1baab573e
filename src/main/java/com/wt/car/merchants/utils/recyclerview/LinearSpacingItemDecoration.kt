/*
 * Gives every item the same left, top, right and bottom offsets. Neighbouring items are therefore
 * separated by the sum of the facing sides, for example bottom 10 plus top 10 makes a 20 px gap.
 */
package com.wt.car.merchants.utils.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The same offsets (px) around every item.
 */
class LinearSpacingItemDecoration(
    private val left: Int,
    private val right: Int,
    private val top: Int,
    private val bottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(left, top, right, bottom)
    }
}
