/*
 * Shows a modal dialog, 300dp wide and as tall as its content, that asks the user to confirm a
 * region. The region name is formatted into a string resource to make the title. Confirm and
 * cancel each run the caller's listener with the clicked view and then close the dialog.
 */
package com.taptap.payment.sdk.page

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.utils.DensityUtils

class PaymentRegionConfirmDialog(
    private val context: Context,
    private val regionName: String?,
    cancelCallback: View.OnClickListener,
    confirmCallback: View.OnClickListener,
) : Dialog(context) {

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_region, null)
        setContentView(dialogView)
        // Layout and background are applied only when the dialog has a window.
        window?.let { window ->
            window.setLayout(DensityUtils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    window.context,
                    R.drawable.dialog_confirm_region_bg
                )
            )
        }

        // A null region name is passed to format as an empty string.
        dialogView.findViewById<TextView>(R.id.title).text =
            context.getString(R.string.dialog_confirm_region_title)
                .format(regionName ?: "")
        dialogView.findViewById<TextView>(R.id.confirm).setOnClickListener {
            // The listener runs before dismiss, so it still sees the dialog as showing.
            confirmCallback.onClick(it)
            dismiss()
        }
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            cancelCallback.onClick(it)
            dismiss()
        }
    }
}
