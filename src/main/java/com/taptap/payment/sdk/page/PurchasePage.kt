/*
 * Runs the purchase screen. It reads the product id, quantity and extra from the fragment
 * arguments, and takes an IPC callback binder from the host activity's intent. It checks out
 * through PurchasePageViewModel on the IO dispatcher, then shows the returned payment items in a
 * RecyclerView. The selected channel index lives in a state flow: click handlers write it, and a
 * collector reads it to update the price and enable or disable the pay button. The adapter rows
 * are copied into the view model when the view is destroyed and are reused when the view is
 * created again, instead of checking out a second time. A region change published by the activity
 * view model triggers a fresh checkout.
 */
package com.taptap.payment.sdk.page

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.ipc.IPayCallback
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.adapter.PaymentMethodAdapter
import com.taptap.payment.sdk.adapter.TapLinearItemDecoration
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.model.PaymentActivityViewModel
import com.taptap.payment.sdk.model.PurchasePageViewModel
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.net.entity.RegionEntity
import com.taptap.payment.sdk.utils.DensityUtils
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.sdk.widget.LoadingWidget
import com.taptap.payment.track.TapPaymentBusinessTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * MVVMFragment receives the layout and both view model classes; the get calls below look up those
 * same classes.
 */
class PurchasePage :
    MVVMFragment(
        R.layout.page_purchase,
        ViewModelArgumentForActivity(0, PaymentActivityViewModel::class.java),
        ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java),
    ) {

    /**
     * These view references stay null until onViewCreated assigns them, so every access uses a
     * safe call.
     */
    private var rootView: View? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null
    private var closeView: ImageView? = null
    /**
     * Assigned in onCreateView rather than onViewCreated, so it is already set when onViewCreated
     * attaches the refresh listener.
     */
    private var loadingWidget: LoadingWidget? = null
    private var paymentDetailsView: RecyclerView? = null

    /**
     * NONE skips locking because the first access happens in onViewCreated on the main thread,
     * before any IO coroutine in refreshPage reads it.
     */
    private val viewModel: PurchasePageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        get(PurchasePageViewModel::class)
    }

    private val activityViewModel: PaymentActivityViewModel by lazy {
        get(PaymentActivityViewModel::class)
    }

    /**
     * Each argument is read once; it is null when the fragment has no arguments bundle.
     */
    private val paramsExtra by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString("extra")
    }

    private val paramsQuantity by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getInt("quantity")
    }

    private val paramsProductId by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString("productId")
    }

    /**
     * Set from the activity intent's binder in onViewCreated; the generated AIDL asInterface
     * returns null for a null binder, so every callback use is a safe call.
     */
    private var callback: IPayCallback? = null

    /**
     * Shared by the back-press callback and the close button: reports a cancel with the caller's
     * extra, then finishes the host activity.
     */
    private fun purchaseCancel() {
        callback?.onCancel(paramsExtra)
        requireActivity().finish()
    }

    /**
     * Reports the failure through the callback, using an empty message when the exception has
     * none; unlike purchaseCancel it leaves the activity open.
     */
    private fun purchaseError(paymentException: PaymentException) {
        callback?.onError(TapPaymentResult(paymentException.code.to(), paymentException.message ?: ""), paramsExtra)
    }

    private val paymentMethodAdapter: PaymentMethodAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val model = get(PurchasePageViewModel::class)
        PaymentMethodAdapter(
            onItemClickListener = object : PaymentMethodAdapter.OnItemClickListener {
                override fun onViewAllPaymentChannelClick(
                    view: View,
                    paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
                    position: Int
                ) {
                    // A negative position, such as RecyclerView's NO_POSITION of -1, means the row
                    // is no longer bound, so the click is dropped.
                    if (position < 0) {
                        return
                    }
                    TapPaymentBusinessTrack.PurchasePage.clickPaymentMethod(
                        "view_all_payment_methods"
                    )
                    val subList = paymentViewAllChannelEntity.hideChannels
                    // addAll inserts the hidden channels at position, where "view all" was, so the
                    // rows that followed it keep their order after the inserted channels.
                    paymentMethodAdapter.dataList.removeAt(position)
                    paymentMethodAdapter.dataList.addAll(position, subList)
                    // One row is replaced by several, so a full refresh is used. For example, with
                    // "view all" at 3 and two hidden channels, those channels take rows 3 and 4,
                    // and the old row 4 moves to 5.
                    paymentMethodAdapter.notifyDataSetChanged()
                    // Keeps the first revealed channel on screen.
                    paymentDetailsView?.scrollToPosition(position)
                }

                override fun onPaymentChannelClick(
                    view: View,
                    paymentChannelEntity: PaymentChannelEntity,
                    position: Int
                ) {

                    if (position < 0) {
                        return
                    }
                    // Taps on unavailable channels are ignored before tracking, so they record no
                    // click.
                    if (!paymentChannelEntity.isAvailable) {
                        return
                    }
                    TapPaymentBusinessTrack.PurchasePage.clickPaymentMethod(
                        paymentChannelEntity.method
                    )
                    // The comparison uses the channel's own index field, not its adapter position,
                    // so tapping the already selected channel does nothing.
                    val currentIndex = model.currentPaymentMethodIndex.value
                    if (currentIndex == paymentChannelEntity.index) {
                        return
                    }
                    // The previous selection is looked up among channel rows only. getOrNull skips
                    // deselection when nothing was selected (index -1), and indexOf converts the
                    // channel back to an adapter position for the row update.
                    val dataLists = paymentMethodAdapter.dataList.filterIsInstance<PaymentChannelEntity>()
                    dataLists.getOrNull(currentIndex)?.let { payWay ->
                        val index = paymentMethodAdapter.dataList.indexOf(payWay)
                        if (index >= 0) {
                            payWay.selected = false
                            paymentMethodAdapter.notifyPaymentChannelCheck(index, payWay)
                        }
                    }

                    paymentChannelEntity.selected = true
                    paymentMethodAdapter.notifyPaymentChannelCheck(
                        position,
                        paymentChannelEntity
                    )
                    // Publishing the new index triggers the collector in onViewCreated, which
                    // updates the price and enables the pay button.
                    model.currentPaymentMethodIndex.value = paymentChannelEntity.index
                    paymentDetailsView?.smoothScrollToPosition(position)
                }

                override fun onChooseRegionClick(view: View, regionEntity: RegionEntity) {
                    TapPaymentBusinessTrack.PurchasePage.clickPaymentMethod(
                        "choose_region"
                    )
                    // The click listener is built and invoked at once, so navigation carries the
                    // current region name; that name is null before any checkout response exists.
                    Navigation.createNavigateOnClickListener(
                        R.id.toSelectRegionPage,
                        bundleOf(
                            "region" to model.response?.region?.name
                        )
                    ).onClick(view)
                }
            }
        )
    }

    /**
     * Used for both freshly loaded and restored rows. The first channel flagged selected sets the
     * current index; if no channel is flagged, the previous index stays as it was.
     */
    internal fun preparePaymentMethods(paymentInfo: List<PaymentItem>) {
        viewModel.pageSate.value = LoadingWidget.PageState.Completed
        paymentMethodAdapter.setList(paymentInfo)
        paymentInfo.filterIsInstance<PaymentChannelEntity>()
            .firstOrNull { it.selected }?.let {
                viewModel.currentPaymentMethodIndex.value = it.index
            }
        updatePaymentTerms()
    }

    /**
     * Shows the loading state, then checks out by product id and quantity when no purchase exists
     * yet, or by the existing purchase's id otherwise, with empty strings standing in for missing
     * ids.
     */
    internal fun refreshPage(isAfterChooseRegion: Boolean) {
        viewModel.pageSate.value = LoadingWidget.PageState.Loading
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val purchasePageBean = if (viewModel.purchase == null) {
                    viewModel.checkout(viewModel.productId ?: "", viewModel.quantity)
                } else {
                    viewModel.checkout(
                        viewModel.purchase?.id ?: ""
                    )
                }
                // The results are applied on the main thread because they touch views and state
                // read by the UI.
                withContext(Dispatchers.Main) {
                    // A null checkout result is shown as an empty list, still with the Completed
                    // state.
                    preparePaymentMethods(purchasePageBean ?: emptyList())
                    TapPaymentBusinessTrack.setAppId(
                        viewModel.response?.app?.id ?: ""
                    )
                    TapPaymentTechnologyTrack.setAppId(
                        viewModel.response?.app?.id ?: ""
                    )
                    TapPaymentBusinessTrack.PurchasePage.pageView(isAfterChooseRegion)
                }
            } catch (e: Throwable) {
                e.report()
                withContext(Dispatchers.Main) {
                    viewModel.pageSate.value =
                        LoadingWidget.PageState.Failed
                    // Failures that are not PaymentException, and network errors, only show the
                    // Failed state, from which the loading widget's refresh listener can retry.
                    // Every other PaymentException is also reported to the caller.
                    if (e !is PaymentException || e.code == ErrorCode.NETWORK_ERROR) {
                        return@withContext
                    }
                    purchaseError(e)
                }
            }
        }
    }

    /**
     * Rebuilds the terms line as plain text with two tappable spans, one for the terms and one for
     * the refund policy.
     */
    private fun updatePaymentTerms() {
        val termsClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Each span opens PaymentWebViewActivity with a title and URL passed as extras.
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.page_payment_terms_title)
                    )
                    putExtra(
                        "intent_params_url",
                        "https://www.vendor.example/doc/terms/"
                    )
                }
                startActivity(intent)
            }

            // Replaces the default link colour with the body colour and keeps the underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(requireContext(), R.color.tap_international_color_white_body)
                ds.isUnderlineText = true
            }
        }

        val refundPolicyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.page_payment_refund_policy_title)
                    )
                    putExtra(
                        "intent_params_url",
                        "https://support.vendor.example/in-app/v1/products/payment/articles/6455f0924d2eea0e10aaca6a"
                    )
                }
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(requireContext(), R.color.tap_international_color_white_body)
                ds.isUnderlineText = true
            }
        }

        termsView?.apply {
            // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan objects.
            movementMethod = LinkMovementMethod.getInstance()
            text = SpannableStringBuilder().run {
                append(getString(R.string.page_payment_terms_refund_policy_pefix))
                // start is captured before the append, so the span covers exactly the appended
                // title. For example, a 10-character prefix followed by a 5-character title gives
                // a span of 10 to 15.
                var start = length
                append(getString(R.string.page_payment_terms_title))
                setSpan(termsClickable, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(" ")
                append(getString(R.string.page_payment_terms_refund_policy_suffix))
                append(" ")
                // start is captured again after the separator text, so the refund span covers only
                // the refund title.
                start = length
                append(getString(R.string.page_payment_refund_policy_title))
                setSpan(
                    refundPolicyClickable,
                    start,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // An immutable copy is handed to the TextView once both spans are in place.
                SpannedString(this)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            loadingWidget = findViewById(R.id.loading_widget)
            // In portrait the root view and the loading widget take 70% of the screen height (for
            // example, 2000 px becomes 1400); in landscape they take the full height. Only layout
            // params that already exist are changed.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.layoutParams?.apply {
                    height = (DensityUtils.getScreenHeight(
                        requireContext()
                    ) * 0.7f).toInt()
                }
                loadingWidget?.layoutParams?.apply {
                    height = (DensityUtils.getScreenHeight(requireContext()) * 0.7f).toInt()
                }
            } else {
                loadingWidget?.layoutParams?.apply {
                    height = DensityUtils.getScreenHeight(requireContext())
                }
                this.layoutParams?.apply {
                    height = DensityUtils.getScreenHeight(requireContext())
                }
            }
        }
    }

    override fun onDestroyView() {
        // Saves the current rows, including any expanded hidden channels and their selected flags,
        // so the recreated view restores them without a new checkout.
        viewModel.savedRestoreData.clear()
        viewModel.savedRestoreData.addAll(paymentMethodAdapter.dataList)
        TapPaymentBusinessTrack.PurchasePage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.root)
        paymentDetailsView = view.findViewById(R.id.payment_details)
        payView = view.findViewById(R.id.pay)
        termsView = view.findViewById(R.id.terms)
        closeView = view.findViewById(R.id.close)
        TapPaymentBusinessTrack.PurchasePage.viewDialog()

        // Retry: when the activity holds a chosen region, the reload is flagged as after a region
        // change only if that region differs from the loaded one; otherwise the flag is false. The
        // provider params are refreshed as well.
        loadingWidget?.setRefreshListener {
            activityViewModel.updateRegion.value?.apply {
                refreshPage(this.id != viewModel.response?.region?.id)
            } ?: refreshPage(false)
            viewModel.paymentManager.refreshGetProviderParams()
        }

        lifecycleScope.launchWhenStarted {
            // collectLatest pushes each page state to the loading widget, cancelling the handling
            // of any older state.
            viewModel.pageSate.collectLatest {
                loadingWidget?.switchState(it)
            }
        }

        callback = IPayCallback.Stub.asInterface(requireActivity().intent?.extras?.getBinder("callback"))
        viewModel.productId = paramsProductId
        viewModel.quantity = paramsQuantity ?: 1
        viewModel.extra = paramsExtra ?: ""

        // Bound to the view's lifecycle, so the back callback is removed when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            purchaseCancel()
        }
        // A product id or an existing purchase is required. Without either, the error is sent to
        // the caller and setup stops before the list is wired.
        if (viewModel.productId.isNullOrEmpty() && viewModel.purchase == null) {
            callback?.onError(TapPaymentResult(TapPaymentResponseCode.ILLEGAL_ARGUMENT, "Illegal argument \$product: $paramsProductId"), paramsExtra)
            return
        }

        paymentDetailsView?.layoutManager = LinearLayoutManager(requireContext())
        paymentDetailsView?.adapter = paymentMethodAdapter
        paymentDetailsView?.addItemDecoration(
            TapLinearItemDecoration(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.tap_international_color_divider
                )
            )
        )
        // On each index change, the price of the channel at that index in viewModel.channels is
        // shown, and the pay button is enabled only for an index of 0 or more.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.currentPaymentMethodIndex.collectLatest {
                viewModel.channels.getOrNull(it)?.let { bean ->
                    paymentMethodAdapter.notifyPrice(bean.price)
                }
                if (it >= 0) {
                    payView?.alpha = 1f
                    payView?.isEnabled = true
                } else {
                    payView?.alpha = 0.5f
                    payView?.isEnabled = false
                }
            }
        }
        // Rows saved by onDestroyView are reused; a checkout runs only when nothing was saved.
        if (viewModel.savedRestoreData.isEmpty()) {
            refreshPage(false)
        } else {
            preparePaymentMethods(viewModel.savedRestoreData)
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Reloads only when the chosen region differs from the loaded one. The adapter shows
            // the new region at once, before the reload finishes.
            activityViewModel.updateRegion.collectLatest { regionEntity ->
                regionEntity?.let {
                    if (it.id != viewModel.response?.region?.id) {
                        refreshPage(true)
                        paymentMethodAdapter.notifyRegion(it)
                    }
                }
            }
        }

        closeView?.setOnClickListener {
            this@PurchasePage.purchaseCancel()
        }
        payView?.setOnClickListener {
            // No channel is selected: the click is tracked as a failed buy and the user is asked
            // to pick a method.
            if (viewModel.currentPaymentMethodIndex.value < 0) {
                TapPaymentBusinessTrack.PurchasePage.clickBuy("", false)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.page_purchase_select_a_payment_method),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                viewModel.getPayMethod()?.apply {
                    // The "stripe" method goes to the new-card page with the product row and the
                    // root height. The bundle stays empty if no ProductEntity row is present.
                    if (method == "stripe") {
                        TapPaymentBusinessTrack.PurchasePage.navToCreateNewPage(true)
                        findNavController().navigate(
                            R.id.toCreateNewCardPage,
                            bundleOf().apply {
                                paymentMethodAdapter.dataList.find { it is ProductEntity }?.let {
                                    putParcelable("product_detail", it as ProductEntity)
                                    putString("extra", paramsExtra)
                                    putInt("layout_height", rootView?.height ?: 0)
                                }
                            }
                        )
                    } else {
                        // Other methods navigate to the result page first, then track the buy and
                        // start the payment through the view model.
                        findNavController().navigate(
                            R.id.PurchaseToPurchaseResultPage,
                            bundleOf("extra" to paramsExtra)
                        )
                        TapPaymentBusinessTrack.PurchasePage.clickBuy(method, true)
                        viewModel.normalMethodPay()
                    }
                } ?: TapPaymentBusinessTrack.PurchasePage.clickBuy("", false)
            }
        }
    }
}
