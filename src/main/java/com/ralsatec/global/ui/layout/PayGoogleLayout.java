/*
 * Runs a Google channel purchase from a screen with no views of its own. setParams picks up the
 * order result, onDetach starts the third-party payment, and the OnPayResultListener callbacks
 * report the outcome. A success resets a static failure counter, records analytics, reports
 * success and stores an encrypted, signed feedback record keyed by order number. A failure
 * increments the counter and posts a help dialog whose dismissal reports code -2; a cancel reports
 * -1 at once. setParams must run before onDetach, because onDetach dereferences orderResult.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 谷歌支付界面
 *
 */
public class PayGoogleLayout extends BaseLayout implements OnPayResultListener {

    private OrderResult orderResult; // 接口一返回的参数
    /**
     * Static, so one count is shared by every instance. It goes up by one on each onPayFailed, is
     * left alone on cancel, and is reset to 0 on success; two failures then a success leave it at
     * 0.
     */
    public static AtomicInteger failureCount = new AtomicInteger(0); // GP 连续支付失败的次数


    public PayGoogleLayout(Activity ctx) {
        super(ctx);
    }

    // 适配自动填充参数
    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        // The "result" param is the order result that onDetach and every callback read; if it is
        // absent, onDetach fails on the null.
        orderResult = (OrderResult) getParam("result");

    }

    // 显示在界面上之后调用，这个界面只是一个没有任何UI部件的空界面，在这里发起支付
    @Override
    public void onDetach() {
        super.onDetach();
        // Copies the order number into the order's custom message field before the order is handed
        // to payThird.
        orderResult.setCustomMsg(orderResult.getHgOrderNum());
        // PayResultForwarder carries this layout as the listener, so the outcome comes back
        // through onPaySucceed, onPayFailed, onPayCancel or onPayContinue.
        ThirdController.payThird(activity, ThirdChannel.GOOGLE, orderResult, new PayResultForwarder(activity, this));
    }

    @Override
    protected int getLayoutId() {
        // Layout id 0 (and toolbar id 0 below) match a screen with no widgets; the class only
        // drives the payment.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }

    @Override
    public void onPaySucceed(ThirdChannel payThird, PayResult payResult) {
        failureCount.getAndSet(0);
        // 埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, payThird.getTag(), "1", "success");
        // Success is reported straight away with no server check, unlike the HMS path.
        onPaymentSuccess(payResult.getHgOrderNum(), payResult.getAmount(), payResult.getCurrency(), "", orderResult, "Google");
        // The record is written after success is reported and is keyed by the order number from
        // payResult, not from orderResult.
        saveOrderRecord(orderInfo, payResult);
    }

    @Override
    public void onPayFailed(ThirdChannel payThird, String err) {
        failureCount.getAndIncrement();
        //埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, payThird.getTag(), "0", err);
        // The dialog is posted to the main thread, and onPayFailure(-2, err) only runs later, from
        // DialogDismissListener, when the dialog is dismissed.
        CommonUtils.runOnMainThread(activity, new PayFailedDialogTask(this, err));
    }

    @Override
    public void onPayCancel(ThirdChannel payThird) {
        // 埋点
        DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, payThird.getTag(), "0", "cancel");
        // Cancel skips the help dialog and leaves failureCount unchanged. It reports -1 with a
        // null message.
        onPayFailure(-1, null);
    }

    @Override
    public void onPayContinue(ThirdChannel payThird) {
        // Restarts the same Google payment with the same orderResult and a fresh forwarder, so the
        // callbacks return to this layout again.
        ThirdController.payThird(activity, ThirdChannel.GOOGLE, orderResult, new PayResultForwarder(activity, this));
    }

    /**
     * 获取订单信息，保存到本地
     *
     * @param orderInfo 订单信息
     * @param result    支付结果
     */
    private void saveOrderRecord(OrderInfo orderInfo, PayResult result) {
        // The feedback JSON is encrypted and signed with FEEDBACK_KEY before storage. The
        // preference key is derived from the order number through encodeConfigKey.
        String json = FeedbackManager.buildFeedbackJson(orderInfo, result);
        String key = FeedbackManager.encodeConfigKey(result.getHgOrderNum());
        ConfigUtil.writeConfig2SharedPreferences(activity, key,
                CryptoUtils.encryptWithSign(json, FeedbackManager.FEEDBACK_KEY));
    }


}
