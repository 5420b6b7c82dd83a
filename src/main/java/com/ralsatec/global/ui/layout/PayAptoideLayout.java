/*
 * Starts a payment through the ThirdChannel.APTOIDE_PAY channel when the layout detaches and turns
 * the channel's answers into SDK results. The OrderResult comes from params under "result".
 * Success reports analytics and calls onPaymentSuccess. Failure and cancel report analytics and
 * call onPayFailure with -2 or -1, and a continue signal restarts the same payment.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.paycallback.PayResultForwarder;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.ThirdController;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayResultListener;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class PayAptoideLayout extends BaseLayout implements OnPayResultListener {
	private OrderResult orderResult;

	public PayAptoideLayout(Activity context) {
		super(context);
	}

	@Override
	public void setParams(Map<String, Object> params) {
		super.setParams(params);
		Logger.d("PayAptoideLayout...initData");
		// Must be set before onDetach, which reads it without a null check.
		orderResult = (OrderResult) getParam("result");
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected int getToolbarLayoutId() {
		return 0;
	}

	@Override
	protected void initViews() {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d("PayAptoideLayout...showAfter");
		//透传使用
		orderResult.setCustomMsg(orderResult.getHgOrderNum());
		// orderInfo is an inherited field; its game user id is copied onto the order before
		// launch.
		orderResult.setGameUserId(orderInfo.getGameUserId());
		// This layout is handed to PayResultForwarder as the listener for the channel's result
		// callbacks below.
		ThirdController.payThird(activity, ThirdChannel.APTOIDE_PAY, orderResult, new PayResultForwarder(activity, this));
	}



	@Override
	public void onPaySucceed(ThirdChannel channel, PayResult result) {
		DataAnalyzeUtils.thirdPayResult(activity, orderResult, orderInfo, channel.getTag(), "1", "success");
		// The empty string and the fixed channel label are passed as they are to the shared
		// success handling.
		onPaymentSuccess(result.getHgOrderNum(), result.getAmount(), result.getCurrency(), "", orderResult, "Aptoide");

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
		// Continue relaunches with the same order and a new forwarder, as onDetach does, but
		// without setting the custom message or game user id again.
		ThirdController.payThird(activity, ThirdChannel.APTOIDE_PAY, orderResult, new PayResultForwarder(activity, this));
	}

}
