/*
 * Runs a purchase for the channel. pay() stores the order, refreshes the cached role, builds an
 * SDK order and starts SDKManager payment. The listener maps the returned state to paySuccess,
 * payFailed or payCancel. The callbacks read the shared order fields, so each callback reports
 * against the order from the most recent pay() call.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.base.IPayBase;
import com.ralsatec.base.NotifierTemplate;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.SDKManager;

public class Pay implements IPayBase {
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built Pay.
	 */
	private static volatile Pay instance;
	public static String TAG = Sdk.TAG_PRE + "pay";
	private OrderInfo orderInfo;
	private String orderId;

	@Override
	public void pay(Activity activity, OrderInfo orderInfoPay, RoleInfo myRoleInfo) {
		Log.d(TAG, "pay");
		if (orderInfoPay == null) {
			payFailed("没有订单信息", -1);
			return;
		}
		this.orderId = orderInfoPay.getSdkOrderId();
		this.orderInfo = orderInfoPay;
		// Runs before the SDK order is built, so the RoleInfoUtil getters below see the caller's
		// role when a cached role exists.
		updateRoleInfo(myRoleInfo);
		try {
			com.ralsatec.global.OrderInfo orderInfo = new com.ralsatec.global.OrderInfo();
			orderInfo.setGoodsId(orderInfoPay.getGoodsId());
			// The custom message carries the game's extra params in the pure version and the
			// resolved order ID otherwise.
			if(ConfigUtils.isPureVersion()) {
				orderInfo.setCustomMsg(orderInfoPay.getExtraParams());
			} else {
				orderInfo.setCustomMsg(getOrderId());
			}
			orderInfo.setCpOrder(getOrderId());
			orderInfo.setRoleId(RoleInfoUtil.getRoleId());
			orderInfo.setRoleName(RoleInfoUtil.getRoleName());
			orderInfo.setServerId(RoleInfoUtil.getServerId());
			orderInfo.setServerName(RoleInfoUtil.getServerName());
			orderInfo.setCallbackUrl(orderInfoPay.getCallbackUrl());
			SDKManager.startPay(activity, orderInfo, new OnResultListener() {
				@Override
				public void onResult(Intent data) {
					if (data == null) {
						payFailed("支付失败: result is null", -1);
						return;
					}
					// States: 0 is success, 1 sends no notification, -2 is failure with the
					// returned msg and code, and anything else is cancel, including the -1 default
					// for a missing extra.
					int statePayCallback = data.getIntExtra("state", -1);
					if (statePayCallback == 0) {
						String orderId = data.getStringExtra("order");
						//需要判断当前sdk的类型是否是纯净版  orderId 是否是空
						boolean usePureUSdk = isPureVersion();
						// The SDK-returned order ID is reported only for the pure version and only
						// when non-empty; otherwise the stored SDK order ID is used.
						if (usePureUSdk && !TextUtils.isEmpty(orderId)) {
							paySuccess(orderId);
							return;
						}
						// 普通sdk
						paySuccess(Pay.this.orderId);
					} else if (statePayCallback == 1) {
						// state 1: nothing to notify
					} else if (statePayCallback == -2) {
						payFailed(data.getStringExtra("msg"), data.getIntExtra("code", -1));
					} else {
						payCancel();
					}
				}
			});
		} catch (Exception e) {
			// Exceptions while building or starting the order are only logged, so no pay result is
			// sent for them.
			ErrorUtils.printExceptionInfo(e);
		}
	}

	/**
	 * This reads "_hu_pure_version_", not RalsaTec.isPureVersion(), so it can differ from
	 * ConfigUtils.isPureVersion.
	 */
	public boolean isPureVersion() {
		return RalsaTec.getInstance().getCustomParams("_hu_pure_version_").equals("true");
	}

	@Override
	public String getChannelPayParams() {
		return null;
	}

	public String getOrderId() {
		// Example: SDK order ID "" and CP order ID "A1" gives "A1"; SDK order ID "S9" gives "S9".
		if (TextUtils.isEmpty(this.orderId)) {
			return this.orderInfo.getCpOrderId();
		}
		return this.orderId;
	}

	private void updateRoleInfo(RoleInfo myRoleInfo) {
		try {
			RoleInfo roleInfo = RoleInfoUtil.getRoleInfo();
			// Only an existing cached role is updated; any exception while copying is logged and
			// payment continues.
			if (roleInfo != null) {
				roleInfo.setServerId(myRoleInfo.getServerId());
				roleInfo.setServerName(myRoleInfo.getServerName());
				roleInfo.setRoleId(myRoleInfo.getRoleId());
				roleInfo.setRoleName(myRoleInfo.getRoleName());
				roleInfo.setRoleLevel(myRoleInfo.getRoleLevel());
				roleInfo.setVipLevel(myRoleInfo.getVipLevel());
				RoleInfoUtil.setRoleInfo(roleInfo);
			}
		} catch (Exception e) {
			ErrorUtils.printExceptionInfo(e);
		}
	}

	public void paySuccess(String orderIdPay) {
		NotifierTemplate.paySuccess(orderIdPay, orderInfo.getCpOrderId(), orderInfo.getExtraParams());
	}

	public void payFailed(String message, int code) {
		// no order may have been set yet when pay() is called without order info
		NotifierTemplate.payFailed(orderInfo == null ? null : orderInfo.getCpOrderId(), message, code);
	}

	public void payCancel() {
		NotifierTemplate.payCancel(orderInfo.getCpOrderId());
	}

	private Pay() {

	}

	public static Pay getInstance() {
		if (instance == null) {
			synchronized (Pay.class) {
				if (instance == null) {
					instance = new Pay();
				}
			}
		}
		return instance;
	}
}
