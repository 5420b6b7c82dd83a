/*
 * Hosts a web payment page in a WebView and exposes SDK network and method calls to the page's
 * script through a JsBridge. It also logs view start, view end and pay clicks to analytics.
 * payTypePreResult must be set by setParams before initViews runs, because loading reads its
 * choicePayUrl. Each load clears pageLoaded and schedules an 8-second main-thread timeout. The
 * page-finished listener sets the flag, and if it is still false when the timeout runs, a -2
 * network failure is reported. Bridge errors show a tap-to-retry tip, and startPay places an order
 * through PayFlow for a chosen PayItem.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.domain.PayTypePreResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.pay.PayChannelType;
import com.ralsatec.global.pay.PayFlow;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.web.JsBridge;
import com.ralsatec.global.web.SdkMethodDispatcher;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayOuterWebLayout extends BaseLayout {
    private PayTypePreResult payTypePreResult;
    private WebView webView;
    private JsBridge bridge;
    private ViewGroup tipLayout;
    private ImageView loadingImage;
    private TextView tipText;
    /**
     * Set false at the start of every load and true when the bridge reports the page finished.
     * timeoutTask only reads it.
     */
    private final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread, where it dismisses dialogs
     * and shows messages.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so all instances share one item. Each setParams call overwrites it, and the last
     * layout to receive params decides its values.
     */
    public static final PayItem payParams = new PayItem();

    public PayOuterWebLayout(Activity activity) {
        super(activity);
        // Paired with the "g_p_view_end" event in onDetach.
        DataAnalyzeUtils.track(activity, "g_p_view_start");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_layout_payouter_web;
    }

    @Override
    protected int getToolbarLayoutId() {
        return -1;
    }

    @Override
    protected void initViews() {
        // 初始化 WebView
        webView = (WebView) findView(R.id.payWebView);
        // ARGB with zero alpha makes the WebView fully transparent, so the layout behind shows
        // through.
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        // 增加bridge
        bridge = new JsBridge(activity, this, webView);
        bridge.setup()
                .addErrorListener("", (bridge, errorCode, description, failingUrl) -> {
                    webView.loadUrl("");
                    showTipLayout();
                    return false;
                })
                .addAsyncFunction("invokeSdkNet", SdkMethodDispatcher::handlePayTypeList, SdkMethodDispatcher.URL_KEYS)
                .addAsyncFunction("invokeSdkMethod",SdkMethodDispatcher::invokeSdkMethod,SdkMethodDispatcher.SDK_METHOD_KEYS);
        bridge.addPageFinishedListener("PayOuterWebLayout.PageFinished",((bridge, view, url) -> {
            Logger.d("PayOuterWebLayout pageFinished ...");
            // 标记页面加载完成
            pageLoaded.set(true);
            return false;
        }));
        // 初始化 loading、toast
        initTipViews();
        // loading
        loadPayUrl();
    }

    private void initTipViews() {
        tipLayout = (ViewGroup) findView(R.id.hg_pay_tip_layout);
        loadingImage = (ImageView) findView(R.id.hg_pay_img_loading);
        tipText = (TextView) findView(R.id.hg_pay_tv_tip);

        // Tapping the tip reloads, which also resets pageLoaded and restarts the timeout.
        tipLayout.setOnClickListener((v) -> {
            loadPayUrl();
        });
    }

    private void loadPayUrl() {
        // 更新加载状态
        pageLoaded.set(false);
        // 隐藏错误提示
        tipLayout.setVisibility(View.GONE);
        // choicePayUrl must be non-null. For "pay" the result is "pay?theme=light&timestamp=<ms>".
        // For "pay?a=1" it is "pay?a=1&theme=light&timestamp=<ms>".
        String url = payTypePreResult.choicePayUrl;
        if(url.contains("?"))
            url += "&";
        else
            url += "?";
        // The theme is "dark" when the gold theme is on and "light" otherwise.
        url += "theme=" + (Global.getInstance().getConfig().isGoldTheme() ? "dark" : "light");
        // After the theme step the URL always contains "?", so this always appends "&timestamp=".
        url += url.contains("?") ? "&timestamp=" : "?timestamp=";
        // The millisecond timestamp makes each reload request a different URL.
        url += System.currentTimeMillis();
        // 加载支付页面
        bridge.loadUrl(url);

        // Each load removes any pending task before posting it again. isActive
        // removes all of them. A task reports only if pageLoaded is false when it runs.
        mainHandler.removeCallbacks(timeoutTask);
        // 8,000 ms, so the page has 8 seconds to report finished before a failure is raised.
        mainHandler.postDelayed(timeoutTask, 8_000);
    }

    private void showTipLayout() {
        tipLayout.setVisibility(View.VISIBLE);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Example: if the page finishes at 3 s, the task finds true at 8 s and does nothing.
            // If the page never finishes, it reports -2 with the network_connection_fails string
            // and loginType -1.
            if (!pageLoaded.get()) {
                onPayResult(-2, activity.getString(ResourceHelper.getStringId(activity, "network_connection_fails")), -1);
            }
        }
    };

    /**
     * Opens the index layout as an overlay. It carries orderInfo as "data" and marks that it came
     * from this web page.
     */
    public void openIndexLayout() {
        startLayoutWithParams(PayIndexLayout.class,getParams().with("key_overlay", true)
                .with("data", orderInfo).with("from_out_web_page", true),true);
    }

    private void onPayResult(int resultCode,String resultMsg,int loginType){
        dismissDialog();
        // 显示支付错误
        if(resultCode == -2){
            // With loginType -1 from the timeout, the message is shown. Any exception from showing
            // it is swallowed, so notifyPayResult below still runs.
            if(loginType != 20001 && loginType != 20002){
                try {
                    showFailureMessage(resultMsg);
                } catch (Throwable e) {
                }
            }
        }
        // Every result code reaches here after the dialog is dismissed, not only failures.
        notifyPayResult(resultCode,resultMsg,loginType);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        // Read straight from the map. If the key is absent this is null, and loadPayUrl then
        // throws when it reads choicePayUrl.
        payTypePreResult = (PayTypePreResult)params.get("pay_type_pre_result");
        initPayParams();
    }

    private void initPayParams(){
        // Presets the shared item to the Google Play channel and id. The goods id comes from
        // orderInfo, which must already be available after super.setParams.
        payParams.payId = PayChannelType.GOOGLE_PLAY.getPayId();
        payParams.goodsId = orderInfo.getGoodsId();
        payParams.setChannel(PayChannelType.GOOGLE_PLAY);
    }

    public void startPay(PayItem payItem){
        // Analytics are logged and the loading dialog is shown before the order is attempted. The
        // callback always closes the dialog but shows a message only for -2.
        DataAnalyzeUtils.selectPayMethod(activity, null, orderInfo, payItem.getChannel().getMethodName());
        DataAnalyzeUtils.track(activity, "g_p_click_pay");
        showDefaultLoading();
        PayFlow.tryOrder(activity, payItem, orderInfo, new PayFlow.PayResultCallback() {
            @Override
            public void onResult(int resultCode,String resultTip,int hgOrderNum){
                dismissDialog();
                if (resultCode == -2) {
                    showFailureMessage(resultTip);
                }
            }
        });
    }

    @Override
    public boolean isActive() {
        // Cancels any pending timeout first, so backing out cannot later raise a network-failure
        // report, then shows the cancel tip.
        mainHandler.removeCallbacks(timeoutTask);
        PayCancelTipDialog.showPayCancelTipWithoutOrder(activity);
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DataAnalyzeUtils.track(activity, "g_p_view_end");
    }
}
