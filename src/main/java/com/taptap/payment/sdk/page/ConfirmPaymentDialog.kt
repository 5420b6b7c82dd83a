/*
 * Builds its own layout in code: a title and two buttons stacked in a vertical LinearLayout with
 * 16dp of padding.
 */
package com.taptap.payment.sdk.page

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.payment.sdk.R

/** Asks whether the payment was completed: "sure" checks the order again, "cancel" closes it. */
class ConfirmPaymentDialog(
    context: Context,
    private val sure: (View) -> Unit,
    private val cancel: (View) -> Unit,
) : Dialog(context) {
    init {
        // Back presses and outside touches cannot close it, so the user has to pick one of the two
        // buttons.
        setCancelable(false)
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.taptap_confirm_payment_title) })
            addView(Button(context).apply {
                setText(R.string.taptap_confirm_payment_sure)
                // The dialog is dismissed before the callback runs, so the callback can open
                // another dialog or close the screen with this one already gone.
                setOnClickListener { dismiss(); sure(it) }
            })
            addView(Button(context).apply {
                setText(R.string.taptap_confirm_payment_cancel)
                setOnClickListener { dismiss(); cancel(it) }
            })
        })
    }
}
