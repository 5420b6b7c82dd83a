/*
 * Watches a view before each draw and turns a size change into a slide animation, skipping that
 * frame. Only one run happens at a time: the animation field stays set until the end listener
 * clears it. The size from the last check is kept in oldWidth and oldHeight between calls.
 */
package com.taptap.payment.sdk.animation

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import kotlin.jvm.internal.Ref

internal class SlideListener(
    private val view: View,
    private val duration: Long
) : ViewTreeObserver.OnPreDrawListener {
    private var oldWidth: Int = view.width
    private var oldHeight: Int = view.height
    var animation: Animation? = null

    override fun onPreDraw(): Boolean {
        if (animation != null) {
            return true
        }
        val newWidth = view.width
        val newHeight = view.height
        val widthDiff = Ref.IntRef().apply { element = newWidth - oldWidth }
        val heightDiff = Ref.IntRef().apply { element = newHeight - oldHeight }
        // 无变化不需要更新布局,可以直接渲染
        if (widthDiff.element == 0 && heightDiff.element == 0) {
            return true
        }
        // In landscape only horizontal movement is animated, and in portrait only vertical.
        // Portrait also sets the old width to the new one, so the area difference comes from the
        // height alone.
        when (view.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> heightDiff.element = 0
            Configuration.ORIENTATION_PORTRAIT -> {
                widthDiff.element = 0
                oldWidth = newWidth
            }
        }
        val translationX = view.translationX
        val translationY = view.translationY
        val layoutParamsWidth = view.layoutParams.width
        val layoutParamsHeight = view.layoutParams.height
        val area = newWidth * newHeight - oldWidth * oldHeight
        val isRealEnd = Ref.BooleanRef()
        animation = SlideAnimation(isRealEnd, area, view, widthDiff, heightDiff).also {
            it.duration = duration
            it.setAnimationListener(
                SlideAnimationListener(
                    isRealEnd,
                    this,
                    view,
                    translationX,
                    translationY,
                    layoutParamsWidth,
                    layoutParamsHeight
                )
            )
        }
        view.startAnimation(animation)
        // A shrinking view keeps its old size during the run so that it can slide out. For a
        // growing view, 400x300 to 600x300 in landscape gives area 60000, so translationX is
        // raised by 200 and animated back to its old value.
        if (area < 0) {
            view.layoutParams = view.layoutParams.apply {
                width = oldWidth
                height = oldHeight
            }
        } else {
            view.translationX += widthDiff.element
            view.translationY += heightDiff.element
        }
        oldWidth = newWidth
        oldHeight = newHeight
        // Returning false cancels this draw, so the new size is not shown before the animation
        // starts.
        return false
    }
}
