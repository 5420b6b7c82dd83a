/*
 * Shows the outcome of a purchase by toggling three view groups (progress, success, error) and
 * reports that outcome over an IPC callback. onAttach registers the fragment with the view model's
 * payment manager. onViewCreated binds the views, gets the callback binder from the activity
 * intent, collects purchaseStateChangeEvent and, on a posted pass, restores from
 * savePurchaseStatus. Each live state goes through updatePurchaseState to one of three handlers,
 * which switch groups, send tracking events and set canReturn. canReturn gates paymentFinish, so
 * back presses, the close and got-it buttons and the delayed runnable do nothing while a purchase
 * is still processing.
 */
package com.taptap.payment.sdk.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.ipc.IPayCallback
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.exception.toErrorText
import com.taptap.payment.sdk.model.PurchasePageViewModel
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.PURCHASE
import com.taptap.payment.sdk.net.entity.PurchaseStatusEnum
import com.taptap.payment.sdk.utils.safeRun
import com.taptap.payment.track.TapPaymentBusinessTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.service.ITapAutoService
import com.taptap.sdk.kit.internal.service.TapTapServices

import kotlinx.coroutines.flow.collectLatest

internal class PurchaseResultPage :
    MVVMFragment(
        R.layout.page_payment_result,
        ViewModelArgumentForActivity(0, PurchasePageViewModel::class.java)
    ) {


    /**
     * Resolved on first read without synchronization; every read here happens on the main thread,
     * in lifecycle callbacks, click listeners, posted runnables or the lifecycleScope collector.
     */
    val viewModel: PurchasePageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        get(PurchasePageViewModel::class)
    }

    private var rootView: View? = null

    private var paySucceedView: LottieAnimationView? = null

    private var closeView: ImageView? = null
    private var gotItView: TextView? = null

    private var progressGroup: View? = null
    private var succeedGroup: View? = null
    private var errorGroup: View? = null

    private var progress: LottieAnimationView? = null

    private var errorTextView: TextView? = null

    /**
     * False while a purchase is processing; the success and error paths set it true, and
     * handelProgressing resets it to false.
     */
    private var canReturn: Boolean = false

    /**
     * Posted with a 2000 ms delay after success to close the page automatically, and removed in
     * onDestroyView so it cannot fire after the view is gone.
     */
    private val deallocatesRunnable = Runnable {
        paymentFinish()
    }

    private var callback: IPayCallback? = null

    /**
     * Taken from the fragment arguments, or an empty string when absent, and passed unchanged with
     * every callback.
     */
    private val extra: String by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString("extra") ?: ""
    }

    /**
     * Any throwable that is not a PaymentException, including null, is reported as NETWORK_ERROR;
     * an IOException, for example, yields NETWORK_ERROR with the IOException's own message shown
     * as the error text.
     */
    private fun handelError(error: Throwable?, method: METHOD) {
        TapPaymentBusinessTrack.StatusPage.viewState("payment_failed_dialog")
        TapLogger.loge(TAG, "handle: $error", error)
        progressGroup?.isVisible = false
        succeedGroup?.isVisible = false
        errorGroup?.isVisible = true
        progress?.cancelAnimation()
        val code = when (error) {
            is PaymentException -> error.code
            else -> ErrorCode.NETWORK_ERROR
        }
        if (method is METHOD.STRIPE.NEW) {
            TapPaymentBusinessTrack.StatusPage.addCardResult(
                isPaymentSuccessful = false, errorType = code.name
            )
        }
        TapPaymentBusinessTrack.StatusPage.paymentResult(
            paymentChannel = method.method ?: "",
            isPaymentSuccessful = false,
            errorType = code.name
        )
        // The technology track gets the error code name for a PaymentException and the raw message
        // otherwise, which can be null.
        TapPaymentTechnologyTrack.PaymentDuration.error(
            when (error) {
                is PaymentException -> error.code.name
                else -> error?.message
            }, error
        )
        updateErrorText(
            error = code,
            message = error?.message
        )
        // canReturn is set only after the callback has been sent, so the page cannot be closed
        // before the caller hears about the failure.
        callback?.onError(TapPaymentResult(code.to(), error?.message ?: ""), extra)
        canReturn = true
    }

    private fun handelProgressing() {
        TapPaymentBusinessTrack.StatusPage.viewState("payment_loading_dialog")
        // Resetting the flag means a processing state that arrives after a result blocks closing
        // again.
        canReturn = false
        progressGroup?.isVisible = true
        succeedGroup?.isVisible = false
        errorGroup?.isVisible = false
        progress?.playAnimation()
    }

    private fun handelSucceed(purchase: PURCHASE, method: METHOD) {
        TapPaymentBusinessTrack.StatusPage.viewState("payment_successful_dialog")
        TapPaymentTechnologyTrack.PaymentDuration.succeed()
        progressGroup?.isVisible = false
        succeedGroup?.isVisible = true
        errorGroup?.isVisible = false
        paySucceedView?.playAnimation()
        progress?.cancelAnimation()
        if (method is METHOD.STRIPE.NEW) {
            TapPaymentBusinessTrack.StatusPage.addCardResult(
                isPaymentSuccessful = true, errorType = ""
            )
        }
        TapPaymentBusinessTrack.StatusPage.paymentResult(
            paymentChannel = method.method ?: "", isPaymentSuccessful = true, errorType = ""
        )
        // The amount is divided by 10000, so an amount of 12990000 is tracked as 1299.0.
        val price = purchase.price.amount / 10000.0
        // Skipped entirely when no service is registered under this name.
        TapTapServices.find("TapTapCore")?.apply {
            execute(
                requireContext(), "trackPaymentPurchase", mapOf(
                    "purchase" to TapTapPurchasedEvent(
                        purchaseId = purchase.id, productId = purchase.itemId, currency = price,
                        purchaseCurrency = purchase.price.currency, publisher = "TapTapPayment", null
                    )
                )
            )
        }
        callback?.onFinish(purchase.to(), extra)
        canReturn = true
        // Closes the page two seconds after success through paymentFinish, unless the user has
        // already closed it.
        rootView?.postDelayed(deallocatesRunnable, 2000)
    }

    /**
     * The only path in this class that finishes the activity; it does nothing until a success or
     * error has been handled.
     */
    private fun paymentFinish() {
        if (canReturn) {
            safeRun {
                // requireActivity throws when the fragment is detached, so the call is wrapped in
                // safeRun.
                requireActivity().finish()
            }
        }
    }

    private fun registerPayment() {
        viewModel.paymentManager.registerFragment(this@PurchaseResultPage)
    }

    private fun updateErrorText(error: ErrorCode, message: String?) {
        errorTextView?.text = error.toErrorText(message, requireContext())
    }

    internal fun updatePurchaseState(paymentStatusEnum: PurchaseStatusEnum) {
        // Init and PurchaseProcessing both show the progress state.
        when (paymentStatusEnum) {
            is PurchaseStatusEnum.PurchaseProcessing, PurchaseStatusEnum.Init -> {
                handelProgressing()
            }

            is PurchaseStatusEnum.PurchaseSucceed -> {
                handelSucceed(
                    paymentStatusEnum.purchase,
                    paymentStatusEnum.channel
                )
            }

            is PurchaseStatusEnum.PurchaseError -> {
                handelError(paymentStatusEnum.throwable, paymentStatusEnum.channel)
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered at attach time, before any view exists; the handlers use nullable view
        // fields, so a state that arrives earlier only skips the view updates.
        registerPayment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        TapPaymentBusinessTrack.StatusPage.pageTime()
        // Stops a pending auto-close from running after the view has been destroyed.
        rootView?.removeCallbacks(deallocatesRunnable)
        //避免内存泄漏 加倍保险
        paySucceedView?.cancelAnimation()
        progress?.cancelAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.root)
        paySucceedView = view.findViewById(R.id.pay_succeed)
        closeView = view.findViewById(R.id.close)
        gotItView = view.findViewById(R.id.got_it)
        errorTextView = view.findViewById(R.id.error_text)
        progressGroup = view.findViewById(R.id.progress_group)
        succeedGroup = view.findViewById(R.id.succeed_group)
        errorGroup = view.findViewById(R.id.error_group)
        progress = view.findViewById(R.id.progress)
        TapPaymentBusinessTrack.StatusPage.pageView()
        // A missing binder gives a null callback from asInterface, and every later callback call
        // is then skipped.
        val iPay = requireActivity().intent?.extras?.getBinder("callback")
        callback = IPayCallback.Stub.asInterface(iPay)
        // Bound to viewLifecycleOwner, so it is removed with the view; because it is always
        // enabled, back never pops the page by default and only closes it once canReturn is true.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentFinish()
                }
            })
        // Collection is suspended while the view is below STARTED, so states are applied only
        // while the page is visible.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel
                .purchaseStateChangeEvent
                .collectLatest {
                    updatePurchaseState(it)
                }
        }
        paySucceedView?.apply {
            setAnimation("pay_succeed_anim.json")
            speed = 0.7f
            repeatCount = 0
        }
        progress?.apply {
            setAnimation("pay_processing_anim.json")
            speed = 0.7f //播放速度
            repeatCount = LottieDrawable.INFINITE
        }
        // Restores the last saved status after the current main-thread work. Unlike the handlers,
        // this path sends no callback and no result tracking, so redrawing a finished state does
        // not report it twice.
        rootView?.post {
            when (val purchaseStatus = viewModel.savePurchaseStatus) {
                is PurchaseStatusEnum.PurchaseProcessing, PurchaseStatusEnum.Init -> {
                    progressGroup?.isVisible = true
                    succeedGroup?.isVisible = false
                    errorGroup?.isVisible = false
                    progress?.playAnimation()
                }

                is PurchaseStatusEnum.PurchaseSucceed -> {

                    progressGroup?.isVisible = false
                    succeedGroup?.isVisible = true
                    errorGroup?.isVisible = false
                    paySucceedView?.playAnimation()
                    progress?.cancelAnimation()
                    canReturn = true
                    // A restored success also closes itself after two seconds.
                    rootView?.postDelayed(deallocatesRunnable, 2000)
                }

                is PurchaseStatusEnum.PurchaseError -> {
                    // Same mapping as handelError: anything other than a PaymentException becomes
                    // NETWORK_ERROR.
                    val code = when (purchaseStatus.throwable) {
                        is PaymentException -> purchaseStatus.throwable.code
                        else -> ErrorCode.NETWORK_ERROR
                    }
                    progress?.cancelAnimation()
                    updateErrorText(
                        code,
                        purchaseStatus.throwable?.message
                    )
                    progressGroup?.isVisible = false
                    succeedGroup?.isVisible = false
                    errorGroup?.isVisible = true
                    canReturn = true
                }
            }
        }
        // Both buttons share paymentFinish, so neither has any effect while the purchase is
        // processing.
        closeView?.setOnClickListener {
            paymentFinish()
        }
        gotItView?.setOnClickListener {
            paymentFinish()
        }
    }
}
