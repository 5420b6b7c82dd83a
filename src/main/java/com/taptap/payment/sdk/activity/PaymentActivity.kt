/*
 * Runs the payment screen. On creation it reads an IPayCallback binder from the intent extras,
 * then shows the navigation graph at once if TapSDKManager already has a logged-in user. Otherwise
 * it starts TapTap login and waits for loginCallback. A login success that yields a user leads to
 * showContent. A cancel, an error, or a success without a user reports to the callback with the
 * intent's "extra" string and finishes. Taps outside the main view first hide the keyboard, then
 * cancel, but are ignored on the result page.
 */
package com.taptap.payment.sdk.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.api.bean.TapPaymentResponseCode
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.ipc.IPayCallback
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMActivity
import com.taptap.payment.sdk.activity.base.ViewModelArgument
import com.taptap.payment.sdk.model.PaymentActivityViewModel
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.service.TapSDKUser
import com.taptap.payment.sdk.utils.KeyboardUtil
import com.taptap.payment.sdk.utils.PaymentCoroutineScope
import com.taptap.payment.sdk.utils.paymentScope
import com.taptap.payment.track.TapPaymentBusinessTrack
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.AccessToken
import com.taptap.sdk.AccountGlobalError
import com.taptap.sdk.TapLoginHelper

internal class PaymentActivity :
    MVVMActivity(
        R.layout.activity_payment,
        ViewModelArgument(
            ViewModelArgument.VIEW_MODEL_ID, PaymentActivityViewModel::class.java
        )
    ) {

    /**
     * Package name used only to report to tracking whether that client is installed when login
     * starts.
     */
    val PACKAGE_NAME_TAPTAP_GLOBAL = "com.taptap.global"

    private val rootView by lazy { findViewById<View>(R.id.root) }
    private val mainView by lazy { findViewById<View>(R.id.main) }
    private lateinit var navigationController: NavController
    /**
     * Null when the intent carries no "callback" binder, which is why every report below uses a
     * safe call.
     */
    var callback: IPayCallback? = null

    /**
     * Each failing path reports through callback, tracks the failure and finishes, so the caller
     * always gets a result before the screen closes.
     */
    private val loginCallback = object : TapLoginHelper.TapLoginResultCallback {
        override fun onLoginSuccess(currentToken: AccessToken?) {
            // A success callback can still leave TapSDKManager without a user; that case is
            // treated as NOT_LOGIN.
            TapSDKManager.loginUser?.let {
                showContent(it)
                TapPaymentBusinessTrack.paymentLoginSucceedResult(it.openId)
            } ?: run {
                callback?.onError(
                    TapPaymentResult(TapPaymentResponseCode.NOT_LOGIN, "Not login"),
                    intent.extras?.getString("extra")
                )
                TapPaymentBusinessTrack.paymentLoginFailedResult()
                finish()
            }
        }

        override fun onLoginCancel() {
            TapPaymentBusinessTrack.paymentLoginCancelResult()
            callback?.onError(
                TapPaymentResult(TapPaymentResponseCode.LOGIN_CANCEL, "User login cancel"),
                intent.extras?.getString("extra")
            )
            finish()
        }

        override fun onLoginError(error: AccountGlobalError?) {
            error?.printStackTrace()
            TapPaymentBusinessTrack.paymentLoginFailedResult()
            callback?.onError(
                TapPaymentResult(
                    TapPaymentResponseCode.LOGIN_ERROR,
                    error?.message ?: "User login error"
                ), intent.extras?.getString("extra")
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapPaymentBusinessTrack.paymentPageLoad()
        PaymentCoroutineScope.init()
        // AIDL asInterface returns null for a null binder, so a missing extra just leaves callback
        // null.
        callback = IPayCallback.Stub.asInterface(intent.extras?.getBinder("callback"))
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        TapSDKManager.loginUser?.let {
            showContent(it)
        } ?: run {
            // Login starts first and the result listener is registered right after; the screen
            // stays empty until loginCallback calls showContent.
            TapLoginHelper.startTapLogin(this, "basic_info")
            TapLoginHelper.registerLoginCallback(loginCallback)
            TapPaymentBusinessTrack.paymentToLogin(
                isTapGlobalInstalled(
                    this
                )
            )
        }
        // Consuming clicks on the main panel keeps them from reaching rootView, so only taps
        // outside it count as dismiss taps.
        mainView.setOnClickListener {
            //do nothing
        }

        rootView.setOnClickListener {
            // navigationController is assigned only in showContent; before that there is no
            // current destination.
            val currentDestination =
                if (::navigationController.isInitialized) navigationController.currentDestination else null
            // On the result page the payment has already ended, so a tap must not report a cancel.
            if (currentDestination != null && currentDestination.id == R.id.payment_result_page) {
                return@setOnClickListener
            }
            // With the keyboard open, a tap only closes it; a second tap then cancels and
            // finishes.
            if (KeyboardUtil.isSoftShowing(this)) {
                KeyboardUtil.hideSoftInput(it)
            } else {
                TapPaymentTechnologyTrack.SessionDuration.sessionEndTime(
                    TapPaymentResponseCode.USER_CANCELED.name,
                    "User canceled"
                )
                callback?.onCancel(intent.extras?.getString("extra"))
                finish()
            }
        }
    }

    /**
     * Returns false for a null context, a null or empty name, or any exception from
     * getPackageInfo, such as the package not being found.
     */
    private fun isTapClientInstalled(context: Context?, clientPackageName: String?): Boolean {
        if (context == null || TextUtils.isEmpty(clientPackageName)) {
            return false
        }
        try {
            context.packageManager.getPackageInfo(clientPackageName!!, 0) ?: return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }


    private fun isTapGlobalInstalled(context: Context?): Boolean {
        return isTapClientInstalled(context, PACKAGE_NAME_TAPTAP_GLOBAL)
    }
    /**
     * Assigns navigationController, which the root click handler checks, and passes the intent
     * extras as the graph's start arguments.
     */
    private fun showContent(loginUser: TapSDKUser) {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment
        navigationController = navHostFragment.navController
        navigationController.setGraph(R.xml.graph, intent.extras)
        TapPaymentBusinessTrack.setOpenId(loginUser.openId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the login listener and closes shared tracking and paymentScope, which
        // onCreate initialised through PaymentCoroutineScope.init.
        TapLoginHelper.unregisterLoginCallback()
        TapPaymentTechnologyTrack.destroy()
        paymentScope.close()
    }
}
