/*
 * Runs a payment through the ThirdChannel.BAZAAR channel once the layout detaches, using the
 * OrderResult passed under "result". Success is reported to analytics and to
 * Global.noticePayResult with code 0, then saved as an encrypted, signed feedback record keyed by
 * the order number. Failure and cancel go to onPayFailure with -2 and -1, and continue restarts
 * the same payment.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.feedback.FeedbackManager;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class PayBazaarLayout extends BaseLayout implements OnPayResultListener {

	private OrderResult orderResult;

	public PayBazaarLayout(Activity context) {
		super(context);
	}

	@Override
	public void setParams(Map<String, Object> params) {
		super.setParams(params);
		// Read here and then used by onDetach and every callback without a null check.
		orderResult = (OrderResult) getParam("result");
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void initViews() {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The order number is set as the custom message before launch, as PayAptoideLayout also
		// does.
		orderResult.setCustomMsg(orderResult.getHgOrderNum());
		ThirdController.payThird(activity, ThirdChannel.BAZAAR, orderResult, new PayResultForwarder(activity, this));
	}


	@Override
	public void onPaySucceed(ThirdChannel channel, PayResult payResult) {
		DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, channel.getTag(), "1", "success");
		// Unlike failure and cancel, success does not go through a base-class handler; it notifies
		// Global directly and then records the order.
		Global.getInstance().noticePayResult(0, payResult.getHgOrderNum());
		recordPayOrder(orderInfo, payResult);
	}

	@Override
	public void onPayFailed(ThirdChannel channel, String err) {
		DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, channel.getTag(), "0", err);
		onPayFailure(-2, err);
	}

	@Override
	public void onPayCancel(ThirdChannel channel) {
		DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, channel.getTag(), "0", "cancel");
		onPayFailure(-1, null);
	}

	@Override
	public void onPayContinue(ThirdChannel channel) {
		ThirdController.payThird(activity, ThirdChannel.BAZAAR, orderResult, new PayResultForwarder(activity, this));
	}

    /**
     * 支付成功后加密保存订单信息到SharedPreferences
     */
    private void recordPayOrder(OrderInfo info, PayResult result) {
            // The key comes from FeedbackManager.encodeConfigKey of the order number, so each
            // order gets its own entry. The value is the feedback JSON, encrypted and signed with
            // FEEDBACK_KEY.
            Logger.d("record orderNum:" + result.getHgOrderNum());
            String json = FeedbackManager.buildFeedbackJson(info, result);
            Logger.d("record json:" + json);
            ConfigUtil.writeConfig2SharedPreferences(activity,
                    FeedbackManager.encodeConfigKey(result.getHgOrderNum()),
                    CryptoUtils.encryptWithSign(json, FeedbackManager.FEEDBACK_KEY));

    }



}
