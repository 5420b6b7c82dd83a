/*
 * Sends the player-facing payment events through TrackManager.business. The setters at the top
 * write the app and open ids into the shared common map, so every later event of either track
 * carries them. Each other function sends one named action with its values. Page subclasses add a
 * page key to every event, and each page object keeps its own show time, so pageTime measures from
 * that page's last pageView call.
 */
package com.taptap.payment.track

import android.os.SystemClock

/** Business track of the payment: page views, clicks and results as the player sees them. */
object TapPaymentBusinessTrack {

    /**
     * Kept in TrackManager.common until TrackManager.reset clears the map; the technical track's
     * setAppId writes the same key.
     */
    fun setAppId(appId: String) {
        TrackManager.common["app_id"] = appId
    }

    fun setOpenId(openId: String) {
        TrackManager.common["open_id"] = openId
    }

    /**
     * The session id is only a value of this event; TrackSessionCreator.createSessionId is what
     * stores one in the common map.
     */
    fun paymentStart(productId: String, sessionId: String) =
        TrackManager.business("payment_start", mapOf("product_id" to productId, "session_id" to sessionId))

    fun paymentPageLoad() = TrackManager.business("payment_page_load", emptyMap())
    fun paymentToLogin(tapInstalled: Boolean) = TrackManager.business("payment_to_login", mapOf("tap_installed" to tapInstalled))
    /**
     * The three login results share one action name and differ only in the result value; only
     * success carries the open id.
     */
    fun paymentLoginSucceedResult(openId: String) = TrackManager.business("payment_login_result", mapOf("result" to "succeed", "open_id" to openId))
    fun paymentLoginCancelResult() = TrackManager.business("payment_login_result", mapOf("result" to "cancel"))
    fun paymentLoginFailedResult() = TrackManager.business("payment_login_result", mapOf("result" to "failed"))

    /** The view, time and dialog events every page has; the page name keeps them apart. */
    open class Page(private val page: String) {
        // Zero until a pageView call; pageTime before that sends elapsedRealtime itself, the time
        // since device boot, as the duration.
        private var shownAt = 0L

        fun pageView() {
            shownAt = SystemClock.elapsedRealtime()
            TrackManager.business("page_view", mapOf("page" to page))
        }

        // Sets shownAt the same way as the plain overload, so the next page_time counts from this
        // call.
        fun pageView(afterChooseRegion: Boolean) {
            shownAt = SystemClock.elapsedRealtime()
            TrackManager.business("page_view", mapOf("page" to page, "after_choose_region" to afterChooseRegion))
        }

        // Duration in milliseconds: a page shown at 10000 and timed at 13500 sends 3500.
        fun pageTime() = event("page_time", "duration" to SystemClock.elapsedRealtime() - shownAt)

        fun viewDialog() = event("view_dialog")

        // The page pair comes first and later pairs win in mapOf, so a value also named page would
        // replace the page name.
        protected fun event(action: String, vararg values: Pair<String, Any?>) =
            TrackManager.business(action, mapOf("page" to page, *values))
    }

    object PurchasePage : Page("purchase_page") {
        fun clickBuy(method: String, success: Boolean) = event("click_buy", "method" to method, "success" to success)
        fun clickPaymentMethod(method: String) = event("click_payment_method", "method" to method)
        fun navToCreateNewPage(success: Boolean) = event("nav_to_create_new_page", "success" to success)
    }

    object CreateNewPage : Page("create_new_card_page") {
        fun clickBuy(valid: Boolean) = event("click_buy", "valid" to valid)
    }

    object RegionPage : Page("region_page") {
        /**
         * A null region id goes out as an empty string, since TrackManager.send turns null values
         * into "".
         */
        fun clickRegionItem(regionId: String?) = event("click_region_item", "region_id" to regionId)
        fun viewConfirmDialog() = event("view_confirm_dialog")
        fun clickConfirmDialogButton(button: String, regionId: String?) =
            event("click_confirm_dialog_button", "button" to button, "region_id" to regionId)
    }

    object StatusPage : Page("status_page") {
        fun viewState(state: String) = event("view_state", "state" to state)
        fun paymentResult(paymentChannel: String, isPaymentSuccessful: Boolean, errorType: String) =
            event("payment_result", "channel" to paymentChannel, "success" to isPaymentSuccessful, "error_type" to errorType)
        fun addCardResult(isPaymentSuccessful: Boolean, errorType: String) =
            event("add_card_result", "success" to isPaymentSuccessful, "error_type" to errorType)
        fun viewConfirmPaymentDialog(purchaseId: String?) = event("view_confirm_payment_dialog", "purchase_id" to purchaseId)
        fun clickConfirmDialogSureButton(purchaseId: String?) = event("click_confirm_dialog_sure", "purchase_id" to purchaseId)
        fun clickConfirmDialogCancelButton(purchaseId: String?) = event("click_confirm_dialog_cancel", "purchase_id" to purchaseId)
    }
}
