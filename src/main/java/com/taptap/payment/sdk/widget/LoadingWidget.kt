/*
 * Overlays page content with a looping Lottie loading animation or a refresh view, driven by a
 * three-value sealed state. Callers call switchState to move between states and register a refresh
 * click handler. Each state first sets the visibility of every child, including any content added
 * by callers, then sets the animation and refresh views explicitly. Detaching from the window
 * stops the animation.
 */
package com.taptap.payment.sdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taptap.payment.sdk.R

class LoadingWidget @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    FrameLayout(context, attributeSet) {
    sealed class PageState {
        object Loading : PageState()
        object Failed : PageState()
        object Completed : PageState()
    }

    /**
     * With attachToRoot true, inflate returns this widget itself, so the lookups below search all
     * of its children.
     */
    private val rootView =
        LayoutInflater.from(context).inflate(R.layout.loading_widget_layout, this, true)
    private val refresh = rootView.findViewById<TextView>(R.id.refresh)
    private val loading = rootView.findViewById<LottieAnimationView>(R.id.loading)

    init {
        layoutParams =
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The animation loops until cancelAnimation runs in showCompleted, showFailed or
        // onDetachedFromWindow.
        loading.repeatCount = LottieDrawable.INFINITE
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite loop so it does not keep running after the view leaves the window.
        loading.cancelAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * Each call replaces the previous click listener on the refresh view.
     */
    fun setRefreshListener(listener: () -> Unit) {
        refresh.setOnClickListener {
            listener()
        }
    }

    fun switchState(pageState: PageState) {
        // The when is exhaustive over the sealed states, so adding a state forces a new branch
        // here.
        when (pageState) {
            PageState.Loading -> showLoading()
            PageState.Failed -> showFailed()
            PageState.Completed -> showCompleted()
        }
    }

    private fun showCompleted() {
        // This loop also makes the loading and refresh views visible, so the two lines below must
        // follow it to hide them again.
        children.forEach {
            it.visibility=View.VISIBLE
        }
        loading.cancelAnimation()
        loading.visibility = View.GONE
        refresh.visibility = View.GONE
    }

    private fun showFailed() {
        // Hides caller content along with the two built-in views; refresh is shown again
        // afterwards.
        children.forEach {
            it.visibility=View.GONE
        }
        loading.cancelAnimation()
        loading.visibility = View.GONE
        refresh.visibility = View.VISIBLE
    }

    private fun showLoading() {
        children.forEach {
            it.visibility=View.GONE
        }
        // Playing before the view is shown starts the loop at once; on a repeated Loading call it
        // plays again from the start.
        loading.playAnimation()
        loading.visibility = View.VISIBLE
        refresh.visibility = View.GONE
    }
}
