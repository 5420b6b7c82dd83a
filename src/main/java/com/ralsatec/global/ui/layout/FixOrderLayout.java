/*
 * Hosts the refund fix order web page and lets the page drive payment through a JS bridge.
 * initViews wires the bridge with a JSON string of device, SDK, account and app data plus two
 * function tables. It then loads the page URL from the login result, with theme, game id, language
 * and timestamp added. When the page picks an order, openFixOrderPay opens the pay page on top and
 * installs payResultCallback, which tells the page through AndroidCallBackPayFinish that payment
 * finished unless rate limited. A FixOrderCallback under "resultCallback" hears about success
 * through closeAndNotify and back presses through isActive.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.FixOrderItemInfo;
import com.ralsatec.global.domain.FixOrderResult;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.web.FixOrderMethodDispatcher;
import com.ralsatec.global.web.JsBridge;
import com.ralsatec.global.web.ReceivedErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FixOrderLayout extends BaseLayout {

    private WebView webView;
    private JsBridge jsBridge;
    /**
     * Set from params under "resultCallback". It may stay null, and every use checks for that.
     */
    private FixOrderCallback callback;

    public FixOrderLayout(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_custom_web;
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.custom_web);

        // The bridge is built before loadRefundPage because the page is loaded through it.
        jsBridge = new JsBridge(activity, this, webView);
        // Chained setup: an error handler, the request JSON from buildPayRequestJson, a manual
        // function "invokeSdkNet" and an async function "invokeSdkMethod". Each function is
        // dispatched through FixOrderMethodDispatcher with its own key list. The JSON is captured
        // once, so it reflects login state at this moment.
        jsBridge.setup()
                .addErrorListener("", new ReceivedErrorHandler() {
                    @Override
                    public boolean onReceivedError(JsBridge jsBridge, int errorCode, String description, String url) {
                        webView.loadUrl("");
                        return false;
                    }
                })
                .setName(buildPayRequestJson())
                .addManualFunction("invokeSdkNet", FixOrderMethodDispatcher::invokeFixOrderMethod, FixOrderMethodDispatcher.fallbackMethodKeys)
                .addAsyncFunction("invokeSdkMethod", FixOrderMethodDispatcher::invokeMakeUpMethod, FixOrderMethodDispatcher.methodKeys)
        ;


        // The page is loaded only after all bridge functions are registered.
        loadRefundPage();
    }

    /**
     * Clears this activity's page stack before telling the callback, so the callback runs with
     * these pages already gone.
     */
    public void closeAndNotify() {
        ActivityPageStack.clearActivity(activity);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void notifyPayFinish() {
        // Posted to the main thread because WebView calls must run on the UI thread, which lets
        // callers on other threads use this method.
        CommonUtils.runOnMainThread(activity, () -> {
            jsBridge.callJs("AndroidCallBackPayFinish", "");
            Logger.d(" AndroidCallBackPayFinish ");
        });
    }

    /**
     * Any exception stops the filling and is logged. The JSON built up to that point is still
     * returned, and if the first put fails that is "{}".
     */
    private String buildPayRequestJson() {
        JSONObject data = new JSONObject();
        try {
            JSONObject deviceData = new JSONObject();
            deviceData.put("device_number", DeviceUtils.getDeviceIdNow(activity));
            deviceData.put("screen_size", DeviceUtils.getScreenWidth(activity) + "x" + DeviceUtils.getScreenHeight(activity));
            deviceData.put("os_version", Build.VERSION.RELEASE);
            deviceData.put("device_model", Build.MODEL);
            deviceData.put("lang", DeviceUtils.getLocaleName(activity));
            data.put("device_data", deviceData);

            JSONObject sdkData = new JSONObject();
            Global global = Global.getInstance();
            sdkData.put("gid", global.getGameId());
            sdkData.put("pjid", global.getProjectId());
            sdkData.put("pcode", global.getProductCode());
            sdkData.put("pkey", global.getProductKey());
            sdkData.put("sdk_version", "5.0.0.28");
            data.put("sdk_data", sdkData);

            JSONObject accountData = new JSONObject();
            LoginResult loginResult = Global.getInstance().getLoginResult();
            // With no login result, account_data is sent as an empty object rather than left out.
            if (loginResult != null) {
                accountData.put("uid", loginResult.getSuid());
                accountData.put("token", loginResult.getAccessToken());
                accountData.put("login_name", loginResult.getUsername());
            }
            data.put("account_data", accountData);

            JSONObject other = new JSONObject();
            other.put("package_name", activity.getPackageName());
            other.put("game_name", DeviceUtils.getAppName(activity));
            other.put("help_email", Global.getInstance().getHelpEmail());
            // skinType is sent as the raw boolean gold-theme flag.
            other.put("skinType", SDKManager.getConfig().isGoldTheme());
            data.put("other_data", other);

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return data.toString();

    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        // Read after the base stores the params; cast without a type check.
        this.callback = (FixOrderCallback) getParam("resultCallback");
    }

    /**
     * Assumes a login result exists, since its suid is read directly. The response, including
     * fromCache, is passed unchanged to the given callback.
     */
    public void fetchFixOrders(ResultCallback<FixOrderResult> callback) {
        showDefaultLoading();

        HashMap<String, Object> data = new HashMap<>();
        data.put("suid", Global.getInstance().getLoginResult().getSuid());
        data.put("lang", DeviceUtils.getLocaleName(activity));

        TrackDataBuilder.track(activity,
                UrlConfig.ApiEndpoint.PAY_FIX_ORDER.getFullUrl(),
                data, new ResultCallbackBase<FixOrderResult>(FixOrderResult.class) {

                    @Override
                    public void onSuccess(FixOrderResult result, boolean fromCache) {
                        callback.onSuccess(result, fromCache);
                    }

                    @Override
                    public void onFailure(int statusCode, String err) {
                        callback.onFailure(statusCode, err);
                    }

                });
    }

    public String buildOrderJson(FixOrderResult result) {
        JSONObject finalData = new JSONObject();
        try {
            // Wraps the list under "payFixOrderList"; if buildJson throws, the result is "{}".
            finalData.put("payFixOrderList", result.buildJson());
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
        return finalData.toString();
    }


    @Override
    public boolean isActive() {
        // Base handling runs first, then onBack. Returning true reports the call as handled
        // whatever the base returned.
        super.isActive();
        if (callback != null) {
            callback.onBack();
        }
        return true;
    }

    public void openFixOrderPay(JSONObject data) {
        // The chosen order's id is stored globally before the pay page opens. Its prop id and
        // refund order id become the goods id and cp order of the new OrderInfo.
        FixOrderItemInfo itemInfo = FixOrderItemInfo.create(data);
        Global.getInstance().setRefundFixOrderId(itemInfo.getId());
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setGoodsId(itemInfo.getPropId());
        orderInfo.setCpOrder(itemInfo.getRefundOrderId());

        // Stores payResultCallback in the inherited successCallback field before the pay page is
        // opened.
        successCallback = payResultCallback;

        // The pay page is opened on the main thread as an overlay on top of this one, with
        // from_out_web_page set to false.
        CommonUtils.runOnMainThread(activity, () -> {
            ActivityPageStack.openPage(activity, PayIndexLayout.class, ActivityPageStack.newParams()
                    .add("key_overlay", true)
                    .add("data", orderInfo)
                    .add("from_out_web_page", false), false);
        });
    }

    /**
     * Initialised when the instance is built, so it already exists when openFixOrderPay assigns
     * it, even though it is declared later.
     */
    private final PayResultCallback payResultCallback = new PayResultCallback() {
        @Override
        public void onSuccess() {
            Log.d("hgsdk", "FixOrderPayResultCallback onSuccess .");

            // When the FIX_ORDER action is rate limited the page is not told; otherwise it
            // receives AndroidCallBackPayFinish through notifyPayFinish.
            if (RateLimiter.isLimited(RateLimiter.RateAction.FIX_ORDER)) {
                return;
            }

            notifyPayFinish();
        }
    };


    /**
     * Removes the current user's entry from the saved account history. An entry must match the
     * suid and login type and be flagged as the latest login. Only the first match is removed, and
     * the list is then rewritten under "loginSwitchAccount"; with no match nothing is written.
     * Assumes a login result exists.
     */
    public void removeLocalUserCache() {
        String suid = Global.getInstance().getLoginResult().getSuid();
        int loginType = Global.getInstance().getLoginResult().getLoginType();
        Logger.d("hgsdk", "removeSdkUserCache suid:" + suid);
        ArrayList<SdkUser> userArrayList = CommonUtils.getHistoryUserList(activity);
        // A missing history list ends the method with nothing removed or written.
        if (userArrayList == null) {
            Logger.d("hgsdk", "removeSdkUserCache remove");
            return;
        }

        Logger.d("hgsdk", "removeSdkUserCache userArrayList size:" + userArrayList.size());
        for (int i = 0; i < userArrayList.size(); i++) {
            SdkUser sdkUser = userArrayList.get(i);
            if (sdkUser.sdkUserId.equals(suid) && sdkUser.loginType == loginType && sdkUser.isLatestLoginUser) {
                Logger.d("hgsdk", "removeSdkUserCache return");
                // Returning right after the removal stops the index loop from running on over the
                // shrunk list.
                userArrayList.remove(i);
                ObjectCache.getInstance(activity).writeObject("loginSwitchAccount", userArrayList);
                return;
            }
        }

    }

    /**
     * Builds the page URL in steps. For example, a base of "/fix" with the gold theme becomes
     * "/fix?theme=dark". Then gameId and lang are appended as encoded query parameters, and
     * finally "&timestamp=" plus the current milliseconds.
     */
    private void loadRefundPage() {
        String refundFixOrderPageUrl = Global.getInstance().getLoginResult().getRefundFixOrderPageUrl();
        Logger.d("base refundFixOrderPageUrl url: " + refundFixOrderPageUrl);

        // A base that already has a query, such as "/fix?a=1", gets "&theme=" instead of a second
        // "?".
        String s = refundFixOrderPageUrl.contains("?") ? "&" : "?";

        String url = refundFixOrderPageUrl + s + "theme=" + (Global.getInstance().getConfig().isGoldTheme() ? "dark" : "light");
        Uri.Builder uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("gameId", Global.getInstance().getGameId())
                .appendQueryParameter("lang", DeviceUtils.getLocaleName(activity));
        String finalUrl = uriBuilder.build().toString();

        Logger.d("final refundFixOrderPageUrl url: " + finalUrl);

        // finalUrl always has a query by now because theme was added, so this always appends with
        // "&". The millisecond timestamp gives each load a distinct URL.
        String timestampUrl = finalUrl + (finalUrl.contains("?") ? "&" : "?") + "timestamp=" + System.currentTimeMillis();

        jsBridge.loadUrl(timestampUrl);
    }

    /**
     * Receives the page outcome: onSuccess is called from closeAndNotify and onBack from isActive.
     */
    public interface FixOrderCallback {

        void onSuccess();

        void onBack();

    }

    /**
     * Single-method hook used by payResultCallback to learn that a fix-order payment succeeded.
     */
    public interface PayResultCallback{
        void onSuccess();
    }

}
