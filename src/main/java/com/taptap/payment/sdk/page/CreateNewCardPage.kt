/*
 * Shows a card-entry form for paying with a new card and sends the filled-in card details to the
 * shared PurchasePageViewModel. The product, an extra string and a portrait height come in through
 * the fragment arguments; the product is shown at the top and the product and extra string are
 * passed on to the result page. The card widget's validity callback turns the pay button on or
 * off. On a pay click, valid card parameters are copied into the view model's new-card Stripe
 * channel before newCardMethodPay is called, and then the page navigates to the result page.
 * Tracking events mark page view, dialog view, buy clicks and page time.
 */
package com.taptap.payment.sdk.page

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.adapter.PaymentProductDetailView
import com.taptap.payment.sdk.model.PurchasePageViewModel
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.utils.DensityUtils
import com.taptap.payment.track.TapPaymentBusinessTrack

class CreateNewCardPage : MVVMFragment(
    R.layout.page_create_new_card,
    ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java)
) {
    companion object {
        const val INTENT_PRODUCT_DETAIL_PARAMS = "product_detail"
        const val INTENT_LAYOUT_HEIGHT = "layout_height"
        const val INTENT_EXTRA_PARAMS = "extra"
    }

    /**
     * Resolved through MVVMFragment's get on first access. NONE mode means there is no locking, so
     * it must only be touched from the main thread, as every use here is.
     */
    internal val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        get(PurchasePageViewModel::class)
    }
    /**
     * Null when there are no arguments or no parcel under the key. That null hides the product
     * detail view and is still forwarded to the result page.
     */
    private val productDetails by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ProductEntity>(
            INTENT_PRODUCT_DETAIL_PARAMS
        )
    }
    /**
     * Falls back to an empty string, so the result page always gets a non-null extra.
     */
    private val extra by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(INTENT_EXTRA_PARAMS)
            ?: ""
    }
    private val layoutHeight by lazy(LazyThreadSafetyMode.NONE) {
        // The 200dp fallback only applies when the arguments bundle is null. A bundle without the
        // key gives Bundle.getInt's default of 0.
        arguments?.getInt(INTENT_LAYOUT_HEIGHT) ?: DensityUtils.dpToPx(200f).toInt()
    }

    var closeView: ImageView? = null
    var productDetailView: PaymentProductDetailView? = null
    var payView: TextView? = null
    var createNewCardView: CardMultilineWidget? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        val layoutParams = view.layoutParams
        // In portrait the root gets the height passed in, for example 600 px from the arguments.
        // In any other orientation it fills its parent.
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams?.height = layoutHeight
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return view
    }

    override fun onDestroyView() {
        // Reports page time before the base class tears the view down.
        TapPaymentBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)
        createNewCardView = view.findViewById(R.id.create_new_card_view)
        TapPaymentBusinessTrack.CreateNewPage.pageView()
        TapPaymentBusinessTrack.CreateNewPage.viewDialog()
        // The product row appears only when a product was passed in.
        if (productDetails == null) {
            productDetailView?.visibility = View.GONE
        } else {
            productDetailView?.visibility = View.VISIBLE
            productDetailView?.update(productDetails!!)
        }
        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }
        payView?.setOnClickListener {
            // If the card widget was not found, there is no validation, no tracking and no payment
            // call.
            createNewCardView?.let { view ->
                if (view.validateAllFields()) {
                    // Uses the first channel that is a new-card Stripe method. If no such channel
                    // exists, nothing is paid and no buy event is tracked.
                    viewModel.channels.firstOrNull {
                        it is METHOD.STRIPE.NEW
                    }?.let {
                        (it as METHOD.STRIPE.NEW).apply {
                            // Stores the widget's current card parameters on the shared channel
                            // object before it is handed to the view model.
                            params = view.cardParams
                        }
                        TapPaymentBusinessTrack.CreateNewPage.clickBuy(
                            true
                        )
                        viewModel.newCardMethodPay(it)
                    }
                } else {
                    TapPaymentBusinessTrack.CreateNewPage.clickBuy(
                        false
                    )
                }
            }
            // Forwards the same product and extra values this page received.
            findNavController().navigate(R.id.newCardToPurchaseResultPage, bundleOf(
                INTENT_PRODUCT_DETAIL_PARAMS to productDetails,
                INTENT_EXTRA_PARAMS to extra,
            ))
        }
        // A valid card sets the pay button to full opacity and enables it. Otherwise the button
        // sits at 0.5 alpha and cannot be clicked.
        createNewCardView?.setCardValidCallback { isValid, invalidFields ->
            payView?.alpha = when (isValid) {
                true -> 1f
                else -> 0.5f
            }
            payView?.isEnabled = isValid
        }
    }
}
