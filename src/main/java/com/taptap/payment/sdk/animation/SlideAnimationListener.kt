/*
 * Restores a view once a slide animation finishes. It marks the run as ended and frees the owning
 * pre-draw listener to start another run. It then puts back the translation and layout size
 * captured before the run began.
 */
package com.taptap.payment.sdk.animation

import android.view.View
import android.view.animation.Animation
import kotlin.jvm.internal.Ref

internal class SlideAnimationListener(
    private val isRealEnd: Ref.BooleanRef,
    private val outer: SlideListener,
    private val view: View,
    private val translationX: Float,
    private val translationY: Float,
    private val layoutParamsWidth: Int,
    private val layoutParamsHeight: Int,
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        isRealEnd.element = true
        // With this cleared, the next size change seen in onPreDraw can start a new animation.
        outer.animation = null
        view.translationX = translationX
        view.translationY = translationY
        view.layoutParams = view.layoutParams.also {
            it.width = layoutParamsWidth
            it.height = layoutParamsHeight
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
