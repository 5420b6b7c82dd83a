/*
 * Hosts the web cashier, a WebView page driven through a JsBridge that shows the pay list and
 * hands the chosen item back for payment. setParams stores the server pay list and prebuilds its
 * JSON. initViews then reads the page URL from that list, so setParams must run first. initViews
 * wires the close button, the bridge with its init data, two async functions and a retry tip, then
 * loads the page. onPayItemSelected checks the chosen item against the server list, saves it as
 * the last pay type and places the order through PayFlow.tryOrder.
 */
package com.ralsatec.global.ui.layout;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.LastPayTypePrefs;
import com.ralsatec.global.bean.LastPayTypeInfo;
import com.ralsatec.global.web.JsBridge;
import com.ralsatec.global.web.ReceivedErrorHandler;
import com.ralsatec.global.web.SdkMethodDispatcher;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.PayListNewResult;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.pay.PayFlow;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayListWebLayout extends BaseLayout {

    /**
     * Server pay list from the "payList" param. It supplies the page URL and the channels that a
     * selection must match.
     */
    private PayListNewResult payListResult;
    private WebView webView;
    private ImageView loadingView;
    private TextView tipText;
    private ViewGroup tipLayout;
    /**
     * Built once in setParams and read through getPayListJson.
     */
    private String payListJson;

    public PayListWebLayout(Activity activity) {
        super(activity);
        // 上报<支付页面 开始>事件
        DataAnalyzeUtils.track(this.activity, "g_p_view_start");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_layout_paylist_web;
    }

    @Override
    protected void initViews() {
        // The close icon takes the same path as leaving the page, so it reports the close and
        // shows the cancel tip instead of closing directly.
        findView(R.id.ivPayWebClose)
                .setOnClickListener(v -> {
                    isActive();
                });

        loadingView = (ImageView) findView(R.id.ivPayWebLoading);

        webView = (WebView) findView(R.id.payWebView);
        // 隐藏WebView默认的白色背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        payBridge = new JsBridge(activity, this, webView);
        payBridge.setup()
                .addErrorListener("", new ReceivedErrorHandler() {
                    @Override
                    public boolean onReceivedError(JsBridge bridge, int errorCode, String description, String failingUrl) {
                        webView.loadUrl("");
                        showTipLayout();
                        return false;
                    }
                })
                .setName(buildInitParams())
                .addAsyncFunction("invokeSdkNet", SdkMethodDispatcher::handlePayTypeList, SdkMethodDispatcher.URL_KEYS)
                .addAsyncFunction("invokeSdkMethod", SdkMethodDispatcher::invokeSdkMethod, SdkMethodDispatcher.SDK_METHOD_KEYS)
                .addPageFinishedListener("loading animation", (bridge, view, url) -> {
                    loadingView.setVisibility(View.GONE);
                    return false;
                });

        // Must run before loadPayUrl, which hides tipLayout and needs the field already bound.
        bindTipViews();
        loadPayUrl();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 上报<支付页面 结束>事件
        DataAnalyzeUtils.track(activity, "g_p_view_end");

        DataAnalyzeUtils.webPay(getContext(), "g_p_checkout", orderInfo);

        startLoadingAnimation();
        showContentAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataAnalyzeUtils.webPay(getContext(), "g_p_closecashier_final", orderInfo);
    }

    @Override
    public void setParams(Map<String, Object> param) {
        super.setParams(param);
        // No default is given, so a missing key leaves payListResult null. buildPayListJson then
        // prints the exception and yields {}.
        payListResult = getParam("payList");
        payListJson = buildPayListJson();
    }

    @Override
    public boolean isActive() {
        // 上报<关闭按钮 点击>事件
        DataAnalyzeUtils.webPay(getContext(), "g_p_closecashier", orderInfo);

        // Unlike the grid layout, closing never fails the payment here. The cancel tip dialog
        // decides what follows, and true is always returned.
        PayCancelTipDialog.showPayCancelTip(activity, orderInfo);

        return true;
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    /**
     * Created in initViews and used by every loadPayUrl call, including retries from the tip.
     */
    private JsBridge payBridge;

    /**
     * 构建传给网页的初始化参数(订单、设备、SDK、账号等信息)
     */
    private String buildInitParams() {
        JSONObject result = new JSONObject();
        try {
            // order_data
            OrderInfo orderInfo = this.orderInfo;
            if (orderInfo != null) {
                result.put("order_data", orderInfo.buildJson());
            }

            // device_data
            JSONObject deviceData = new JSONObject();
            deviceData.put("device_number", DeviceUtils.getDeviceIdNow(activity));
            // Width and height are joined by x, for example 1080x2400.
            deviceData.put("screen_size", DeviceUtils.getScreenWidth(activity) + "x" + DeviceUtils.getScreenHeight(activity));
            deviceData.put("os_version", android.os.Build.VERSION.RELEASE);
            deviceData.put("device_model", android.os.Build.MODEL);
            deviceData.put("lang", DeviceUtils.getLocaleName(activity));
            result.put("device_data", deviceData);

            // sdk_data
            JSONObject sdkData = new JSONObject();
            Global global = Global.getInstance();
            sdkData.put("gid", global.getGameId());
            sdkData.put("pjid", global.getProjectId());
            sdkData.put("pcode", global.getProductCode());
            sdkData.put("pkey", global.getProductKey());
            sdkData.put("sdk_version", "5.0.0.28");
            result.put("sdk_data", sdkData);

            // account_data
            JSONObject accountData = new JSONObject();
            LoginResult loginResult = Global.getInstance().getLoginResult();
            if (loginResult != null) {
                accountData.put("uid", loginResult.getSuid());
                accountData.put("token", loginResult.getAccessToken());
                accountData.put("login_name", loginResult.getUsername());
            }
            result.put("account_data", accountData);

            // other_data
            JSONObject otherData = new JSONObject();
            otherData.put("package_name", activity.getPackageName());
            otherData.put("game_name", DeviceUtils.getAppName(activity));
            otherData.put("help_email", Global.getInstance().getHelpEmail());
            otherData.put("skinType", SDKManager.getConfig().isGoldTheme());
            result.put("other_data", otherData);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        String jsonStr = result.toString();
        return jsonStr;
    }

    /**
     * Wraps the pay list under the key payList. On any exception the key is left out.
     */
    private String buildPayListJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("payList", payListResult.buildJson());
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        return result.toString();
    }

    private void bindTipViews() {
        tipLayout = (ViewGroup) findView(R.id.hg_pay_tip_layout);
        tipText = (TextView) findView(R.id.hg_pay_tv_tip);
        // A retry shows the spinner again, since the page-finished listener hid it.
        tipLayout.setOnClickListener((v) -> {
            loadingView.setVisibility(View.VISIBLE);
            loadPayUrl();
        });
    }

    private void loadPayUrl() {
        // Hiding the tip first means a retry clears an earlier error tip before the new load
        // starts.
        tipLayout.setVisibility(View.GONE);

        // A base without "?" gets "?timestamp=<ms>", and one that already has "?" gets
        // "&timestamp=<ms>". "&theme=light" always follows, so each load uses a distinct URL.
        String url = payListResult.mWebPayUrl + (payListResult.mWebPayUrl.contains("?")
                ? "&timestamp=" : "?timestamp=") + System.currentTimeMillis();
        // For a base of "pay" at time 123, the loaded URL is "pay?timestamp=123&theme=light".
        url += "&theme=light";

        Logger.d("PayListWebLayout url:" + url);
        payBridge.loadUrl(url);
    }

    private void showTipLayout() {
        tipLayout.setVisibility(View.VISIBLE);
    }

    private void startLoadingAnimation() {
        // One full turn every 1500 ms, restarting from 0 and repeating with no end.
        ObjectAnimator loadingAnim = ObjectAnimator.ofFloat(loadingView, "rotation", 0, 360);
        loadingAnim.setDuration(1500);
        loadingAnim.setRepeatCount(ObjectAnimator.INFINITE);
        loadingAnim.setRepeatMode(ObjectAnimator.RESTART);
        loadingAnim.start();
    }

    private void showContentAnimation() {
        final View contentView = findView(R.id.clPayWebContent);
        final View bgView = findView(R.id.bgPayWeb);

        // Posted so it runs after layout, when getHeight returns the real height used as the slide
        // start.
        contentView.post(() -> {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(bgView, "alpha", 0f, 1f);
            alpha.setDuration(600);
            // Shows the content on a frame where the fade value is exactly 0, the start of the
            // fade, so it appears as both animations begin.
            alpha.addUpdateListener(animator -> {
                float value = (float) animator.getAnimatedValue();
                if (value == 0) {
                    contentView.setVisibility(View.VISIBLE);
                }
            });
            alpha.start();

            // Slides the content up from one full height below its place to 0, over the same 600
            // ms as the fade.
            ObjectAnimator slide = ObjectAnimator.ofFloat(contentView, "translationY",
                    contentView.getHeight(), 0);
            slide.setDuration(600);
            slide.start();
        });
    }

    public String getPayListJson() {
        return payListJson;
    }

    // 从payItem中解析用户最近一次选择的支付类型
    private LastPayTypeInfo parseLastPayType(JSONObject jsonParams) {
        // Returns null when payItem is missing, regionCode is empty or absent, or payId is missing
        // (the -1 default). For {"payItem":{"regionCode":"KR","payId":3}} it returns KR with 3.
        JSONObject payItemJsonObject = jsonParams.optJSONObject("payItem");
        if (payItemJsonObject == null) {
            return null;
        }

        String regionCode = payItemJsonObject.optString("regionCode");
        if (regionCode.isEmpty()) {
            return null;
        }

        int payId = payItemJsonObject.optInt("payId", -1);
        if (payId == -1) {
            return null;
        }

        return new LastPayTypeInfo(regionCode, payId);
    }

    private void saveLastPayType(JSONObject jsonParams) {
        // 用户最近一次支付类型，保存到缓存
        LastPayTypeInfo lastPayType = parseLastPayType(jsonParams);
        // A failed parse passes null on to the prefs call.
        LastPayTypePrefs.saveLastPayType(activity, lastPayType);
    }

    /**
     * Relies on PayItem.equals, since the item checked is a new object rebuilt from the page's
     * JSON and not one taken from the list.
     */
    private boolean isValidChannel(PayItem payItem) {
        List<PayItem> items = payListResult.mPayChannelList;
        if (!items.contains(payItem)) {
            return false;
        }

        return true;
    }

    /**
     * Null params are only reported and then ignored. An item that does not match the server list
     * is reported and shows the pay-failed error. Otherwise the last pay type is saved before the
     * order starts, so it is kept even if the payment later fails.
     */
    public void onPayItemSelected(JSONObject jsonParams) {
        if (jsonParams == null) {
            EventTracker.trackNamed(activity, "g_p_click_pay", "err", new Object[]{"reason", "no params"});
            return; // 错误数据
        } else {
            JSONObject payItem = jsonParams.optJSONObject("payItem");
            PayItem selectedItem = new PayItem();
            selectedItem.fromJson(payItem);
            if (!isValidChannel(selectedItem)) {
                EventTracker.trackNamed(activity, "g_p_click_pay", "err",
                        new Object[]{"reason", ErrorCode2.PAY_VALID_PAYMENT.getMessage()});
                showError(ErrorCode2.PAY_FAILED.describeWithContext(activity));
                return;
            }

            // 保存用户最近一次的支付类型
            saveLastPayType(jsonParams);

            // 发起支付
            startChannelPay(selectedItem);
        }
    }

    /**
     * Reports the chosen method and the pay click, shows loading and places the order. The
     * callback always closes loading. Code -2 shows the message, and code 0 reports the hand-off
     * with the channel tag as pay_type. Other codes do nothing more.
     */
    private void startChannelPay(final PayItem channel) {
        DataAnalyzeUtils.selectPayMethod(activity, null, orderInfo, channel.getChannel().getTag());
        DataAnalyzeUtils.track(activity, "g_p_click_pay");

        showDefaultLoading();
        PayFlow.tryOrder(activity, channel, orderInfo, new PayFlow.PayResultCallback() {
            @Override
            public void onResult(int code, String message, int msid) {
                dismissDialog();
                if (code == -2) {
                    showError(message);
                } else if (code == 0) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("pay_type", channel.getChannel().getTag());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DataAnalyzeUtils.webPay(getContext(), "g_p_payto3", orderInfo, json);
                }
            }
        });
    }
}
