/*
 * Moves a view's translation over one animation run so that a resize looks like a slide. The width
 * and height differences and the end flag are shared references set up by the pre-draw listener.
 */
package com.taptap.payment.sdk.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue

internal class SlideAnimation(
    private val isRealEnd: Ref.BooleanRef,
    // 面积差
    private val area: Int,
    private val view: View,
    private val widthDiff: Ref.IntRef,
    private val heightDiff: Ref.IntRef
) :
    Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // After the end listener sets the flag, later frames leave the restored translation alone.
        if (isRealEnd.element || area == 0) {
            return
        }
        if (area < 0) {
            // 面积减小
            view.translationX = (widthDiff.element * interpolatedTime).absoluteValue
            view.translationY = (heightDiff.element * interpolatedTime).absoluteValue
        } else {
            // 面积增大
            view.translationX = widthDiff.element * (1 - interpolatedTime)
            view.translationY = heightDiff.element * (1 - interpolatedTime)
        }
    }
}
