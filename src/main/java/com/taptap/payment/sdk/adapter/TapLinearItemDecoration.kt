/*
 * Reserves one pixel under each row and paints the divider into that gap.
 */
package com.taptap.payment.sdk.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A one-pixel line of the given colour under every row but the last. */
class TapLinearItemDecoration(color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every row gets the gap, the last one too, so the last row keeps a blank pixel.
        outRect.set(0, 0, 0, 1)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // childCount counts only children on screen, so the skipped one is the last visible row.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            canvas.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), child.bottom + 1f, paint)
        }
    }
}
