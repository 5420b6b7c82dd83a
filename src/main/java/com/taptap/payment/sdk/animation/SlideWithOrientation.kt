package com.taptap.payment.sdk.animation

import android.view.View

/** Slides the view in, from the side that the screen's orientation gives, once it is laid out. */
fun View.slideWithOrientation(duration: Long) {
    viewTreeObserver.addOnPreDrawListener(SlideListener(this, duration))
}
