package com.taptap.payment.sdk.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {
    /** The soft keyboard is taken as shown when it covers more than a fifth of the window. */
    fun isSoftShowing(activity: Activity): Boolean {
        val decor = activity.window.decorView
        val visible = Rect().also { decor.getWindowVisibleDisplayFrame(it) }
        return decor.height - visible.bottom > decor.height / 5
    }

    fun hideSoftInput(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
