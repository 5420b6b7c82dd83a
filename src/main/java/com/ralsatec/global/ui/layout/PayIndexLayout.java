/*
 * Payment entry screen with no views that decides where the purchase goes next. onDetach either
 * asks the pre-pay check whether to open an outer web page or goes straight to the channel list
 * request. The list request uses the legacy endpoint in business mode and the new endpoint
 * otherwise. Both turn the reply into a channel list: empty means failure, one channel pays
 * directly through PayFlow, and several open a native or web list screen. Server code 20001 shows
 * an age confirmation dialog whose confirm repeats the request. Every failure ends in
 * handlePayFailure, which dismisses loading, may report the error, and notifies the result.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.LastPayTypeInfo;
import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.LastPayTypePrefs;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.PayListNewResult;
import com.ralsatec.global.domain.PayListResult;
import com.ralsatec.global.domain.PayTypePreResult;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.pay.PayFlow;
import com.ralsatec.global.pay.PayGroup;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.AgeConfirmDialog;
import com.ralsatec.global.ui.dialog.BindDialog;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付选择界面，根据支付渠道列表配置支付渠道界面,进行整体调度框架
 */
public class PayIndexLayout extends BaseLayout {

    public PayIndexLayout(Activity ctx) {
        super(ctx);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
        // 埋点
        DataAnalyzeUtils.showPayListWindow(activity, null, orderInfo);
    }


    @Override
    protected int getToolbarLayoutId() {
        return 0;
    }


    @Override
    protected void onLayoutReady() {
    }

    /**
     * 显示在界面上之后调用，这个界面只是一个没有任何UI部件的空界面，在这里请求支付列表
     */
    @Override
    public void onDetach() {
        // Defaults to false when the param is absent. True sends this pass straight to the channel
        // list, skipping the pre-check that can route back to PayOuterWebLayout.
        boolean fromOuterPayWeb = getParam("from_out_web_page", Boolean.FALSE).booleanValue();
        DataAnalyzeUtils.track(activity, "g_p_list_layout_end");
        if (fromOuterPayWeb) {
            startPayListRequest();
        } else {
            Logger.d("start get PayList Pre ...");
            requestPayTypePre();
        }
    }

    /**
     * 请求预支付类型 来决定是显示outer web还是走原来流程
     */
    private void requestPayTypePre() {
        // The billing country code is sent to preparePay along with the goods id.
        String country = GoogleUtil.getUserBillingCountryCode();
        Log.d("hgsdk", "getPayListPre userBillingCountryCode:" + country);
        AccountApi.getInstance().preparePay(activity, orderInfo.getGoodsId(), country,
            new ResultCallbackBase<PayTypePreResult>(PayTypePreResult.class) {
                @Override
                public void onFailure(int code, String err) {
                    Log.d("hgsdk", "getPayListPre fail code:" + code + ";err:" + err);
                    // A failed pre-check falls back to the normal channel list, so it never stops
                    // the payment by itself.
                    startPayListRequest();

                }

                @Override
                public void onSuccess(PayTypePreResult result, boolean fromCache) {
                    Log.d("hgsdk", "on success ...result:" + result.toString());
                    // TextUtils.equals handles null: a null model does not equal "0", so it goes
                    // to showPayOuterWeb. Only an exact "0" keeps the native flow.
                    if (TextUtils.equals(result.model, "0")) {
                        startPayListRequest();
                    } else {
                        showPayOuterWeb(result);
                    }
                }

            }
        );
    }

    private void showPayOuterWeb(PayTypePreResult result) {
        // The layout switch is posted through runOnMainThread because it is started from the
        // network callback.
        CommonUtils.runOnMainThread(activity, () -> {
            // The pre-pay result is added to this layout's params so the outer web layout receives
            // everything this screen received.
            startLayoutWithParams(PayOuterWebLayout.class,
                getParams().add("pay_type_pre_result", result), true);
        });
    }


    @Override
    public void onDestroy() {
        // Dismisses any loading or age dialog opened here before the layout is torn down.
        dismissDialog();
        super.onDestroy();
    }

    private void startPayListRequest() {
        // Loading is shown before either request. handlePayFailure, showAgeConfirm and onDestroy
        // dismiss it.
        showDefaultLoading();
        if (BusinessHelper.getInstance().isBusinessMode()) {
            requestPayListLegacy();
        } else {
            requestPayListNew();
        }
    }

    /**
     * 展示年龄确认的弹窗
     */
    private void showAgeConfirm(int errCode, String err) {
        // Loading is dismissed first so the age dialog is not covered by the spinner.
        dismissDialog();
        DialogStack.showDialogWithData(activity, AgeConfirmDialog.class,
            DialogStack.createParams()
                .add("key_overlay", Boolean.TRUE)
                .add("k_listener", new AgeConfirmDialog.DateConfirmListener() {
                    @Override
                    public void onConfirm(int year, int month, int day) {
                        // The entered date is not passed on here. Confirming simply repeats the
                        // whole request, which shows loading again and may hit 20001 again.
                        startPayListRequest();
                    }

                    @Override
                    public void onCancel() {
                        // Declining the age check ends the payment as a cancel (-1), so
                        // handlePayFailure does not report the error.
                        showPayFailure(-1, "age cancel");
                    }
                })
        );
    }

    /**
     * 获取支付数据
     */
    @Deprecated
    private void requestPayListLegacy() {
        DataAnalyzeUtils.getPayList(activity, null, orderInfo);
        String country = GoogleUtil.getUserBillingCountryCode();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propId", orderInfo.getGoodsId());
        // Reads the login result without a null check, unlike requestPayListNew.
        params.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        params.put("apiVersion", "v2");
        params.put("userRegion", country);
        // fixOrderId
        if (Global.getInstance().getLoginResult().isFixOrderAccount()) {
            // Fix-order accounts also send the refund fix order id kept in Global.
            params.put("refundFixOrderId", Global.getInstance().getRefundFixOrderId());
        }
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.PAY_TYPE_LIST.getFullUrl(), params, new ResultCallbackBase<PayListResult>(PayListResult.class) {

            @Override
            public void onFailure(int code, String err) {
                // 埋点
                DataAnalyzeUtils.returnPayList(activity, null, orderInfo, "", "0", err);
                // 20001 opens the age dialog and returns before handlePayFailure, so the caller
                // gets no result until the user confirms or cancels.
                if (code == 20001) {
                    // 展示年龄弹窗
                    showAgeConfirm(code, err);
                    return;
                }
                // Other failures pass the server code along. handlePayFailure skips error
                // reporting when it is 20001 or 20002.
                handlePayFailure(-2, err, code);
            }

            @Override
            public void onSuccess(PayListResult result, boolean fromCache) {
                DataAnalyzeUtils.returnPayList(activity, null, orderInfo, result.toString(), "1", "success");
                // The request itself succeeded, but a non-zero business code still ends the flow
                // with -2 and the server message.
                if (result.getCode() != 0) {
                    showPayFailure(-2, result.getMsg());
                } else {
                    // Help contact and cancel type are stored in static fields of
                    // PayCancelTipDialog, so later cancel tips show this reply's values.
                    PayCancelTipDialog.supportEmail = result.mHelpInfo;
                    PayCancelTipDialog.payCancelType = result.mHelpType;
                    PayItem[] payItems = result.mPayChannels;
                    if (payItems == null || payItems.length == 0) {
                        showPayFailure(-2, ErrorCode2.PAY_NO_PAYMENT.describe());
                        return;
                    }
                    // Grouping can leave fewer entries than were received. An empty result means
                    // nothing usable and reports PAY_VALID_PAYMENT, while an empty raw list
                    // reports PAY_NO_PAYMENT.
                    List<PayItem> supportPayList = PayGroup.groupByChannel(payItems,activity);
                    if (supportPayList == null || supportPayList.size() == 0) {
                        showPayFailure(-2, ErrorCode2.PAY_VALID_PAYMENT.describe());
                        return;
                    }
                    // One entry is handled three ways. A plain item pays directly; a group of one
                    // item pays with that item; a larger group opens the list screen; an empty
                    // group fails.
                    if (supportPayList.size() == 1) {
                        PayItem item = supportPayList.get(0);
                        if (!(item instanceof PayGroup)) {
                            showSingleChannel(item);
                            return;
                        }
                        PayGroup g = (PayGroup) item;
                        if (g.getItems() == null || g.getItems().isEmpty()) {
                            showPayFailure(-2, ErrorCode2.PAY_VALID_PAYMENT.describe());
                        } else if (g.getItems().size() == 1) {
                            showSingleChannel((PayItem) g.getItems().get(0));
                        } else {
                            showPayListLayout(supportPayList);
                        }
                    } else {
                        // 判断是否为游客进行绑定提示
                        if (Global.getInstance().getLoginResult() != null && Global.getInstance().getLoginResult().getPayBind() == 1) {
                            // A missing or "0" value means the tourist has not turned off the
                            // reminder, so the bind dialog is shown.
                            String isNotShow = ConfigUtil.readConfigFromSharedPreferences(activity, ParamKeys.TOURIST_NO_LONGER_NOTICE);
                            if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()
                                    && (isNotShow == null || isNotShow.equals("0"))) {
                                DialogStack.showDialogWithData(activity, BindDialog.class,
                                        DialogStack.createParams()
                                                .add("key_overlay", Boolean.TRUE)
                                                .add("key_not_show", 1)
                                                .add("type", "pay_layout")
                                );
                            }
                        }
                        // The list screen opens right after the bind dialog is pushed; the list
                        // does not wait for the dialog.
                        showPayListLayout(supportPayList);
                    }
                }
            }
        });
    }

    /**
     * 请求支付数据
     */
    private void requestPayListNew() {
        DataAnalyzeUtils.getPayList(activity, null, orderInfo);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propId", orderInfo.getGoodsId());

        // An accessToken passed in the params takes precedence. Null or empty falls back to the
        // login result's token, and if there is no login result it stays unset.
        String accessToken = (String) getParam("accessToken");
        if (TextUtils.isEmpty(accessToken) && Global.getInstance().getLoginResult() != null) {
            accessToken = Global.getInstance().getLoginResult().getAccessToken();
        }
        String country = GoogleUtil.getUserBillingCountryCode();
        params.put("accessToken", accessToken);
        params.put("userRegion", country);
        params.put("apiVersion", "v2");
        // fixOrderId
        if (Global.getInstance().getLoginResult() != null && Global.getInstance().getLoginResult().isFixOrderAccount()) {
            params.put("refundFixOrderId", Global.getInstance().getRefundFixOrderId());
        }
        // The last pay region and type are sent only if a previous choice was saved.
        LastPayTypeInfo last = LastPayTypePrefs.loadLastPayType(activity);
        if (last != null) {
            params.put("lastOrderRegion", last.getPayRegion());
            params.put("lastOrderPayType", last.getPayType());
        }
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.PAY_TYPE_LIST_NEW.getFullUrl(), params, new ResultCallbackBase<PayListNewResult>(PayListNewResult.class) {
            @Override
            public void onFailure(int code, String err) {
                DataAnalyzeUtils.returnPayList(activity, null, orderInfo, "", "0", err);
                if (code == 20001) {
                    // 展示年龄弹窗
                    showAgeConfirm(code, err);
                    return;
                }
                handlePayFailure(-2, err, code);
            }

            @Override
            public void onSuccess(PayListNewResult result, boolean fromCache) {
                DataAnalyzeUtils.returnPayList(activity, null, orderInfo, result.toString(), "1", "success");
                if (result.getCode() != 0) {
                    showPayFailure(-2, result.getMsg());
                } else {
                    PayCancelTipDialog.supportEmail = result.mHelpInfo;
                    PayCancelTipDialog.payCancelType = result.mHelpType;

                    // The new endpoint returns a list rather than an array. A null or empty list
                    // reports PAY_NO_PAYMENT before any grouping.
                    List<PayItem> supportPayList = result.mPayChannelList;
                    if (supportPayList == null || supportPayList.size() == 0) {
                        showPayFailure(-2, ErrorCode2.PAY_NO_PAYMENT.describe());
                        return;
                    }

                    // A null or empty mWebPayUrl means native grouping. Otherwise the result
                    // builds its own list for the web flow.
                    boolean isDirectGame = TextUtils.isEmpty(result.mWebPayUrl);
                    if (isDirectGame)
                        supportPayList = PayGroup.groupListByChannel(supportPayList,activity);
                    else
                        supportPayList = result.genSupportPayList(activity);
                    if (supportPayList == null || supportPayList.size() == 0) {
                        showPayFailure(-2, ErrorCode2.PAY_VALID_PAYMENT.describe());
                        return;
                    }
                    // The single-entry path ignores isDirectGame. Even with a web pay URL, one
                    // channel pays directly, and one larger group opens the native PayListLayout.
                    if (supportPayList.size() == 1) {
                        PayItem item = supportPayList.get(0);
                        if (!(item instanceof PayGroup)) {
                            showSingleChannel(item);
                            return;
                        }
                        PayGroup g = (PayGroup) item;
                        if (g.getItems() == null || g.getItems().isEmpty()) {
                            showPayFailure(-2, ErrorCode2.PAY_VALID_PAYMENT.describe());
                        } else if (g.getItems().size() == 1) { // 只有一个选择
                            showSingleChannel((PayItem) g.getItems().get(0));
                        } else {
                            showPayListLayout(supportPayList);
                        }
                    } else {
                        // 判断是否为游客进行绑定提示
                        if (Global.getInstance().getLoginResult() != null && Global.getInstance().getLoginResult().getPayBind() == 1) {
                            // Same tourist bind reminder check as the legacy path.
                            String isNotShow = ConfigUtil.readConfigFromSharedPreferences(activity, ParamKeys.TOURIST_NO_LONGER_NOTICE);
                            if (Global.getInstance().getLoginResult().getLoginType() == ThirdChannel.TOURIST.getValueInt()
                                    && (isNotShow == null || isNotShow.equals("0"))) {
                                // 不再询问没有点击
                                DialogStack.showDialogWithData(activity, BindDialog.class,
                                        DialogStack.createParams()
                                                .add("key_overlay", Boolean.TRUE)
                                                .add("key_not_show", 1)
                                                .add("type", "pay_layout")
                                );
                            }
                        }
                        // With several entries, the native list is used when there is no web pay
                        // URL. Otherwise the whole result goes to the web list screen.
                        if (isDirectGame) // 走原来流程 如果没有webPayUrl
                            showPayListLayout(supportPayList);
                        else {
                            showPayListWebLayout(result);
                        }
                    }
                }
            }
        });
    }


    /**
     * 展示支付选择界面
     */
    private void showPayListLayout(List<PayItem> supportPayList) {
        // The channel list is added to this layout's params for PayListLayout.
        startLayoutWithParams(PayListLayout.class,
                getParams().add("channels", supportPayList), true);

    }

    /**
     * 展示web支付界面
     * @param result 支付列表结果
     */
    private void showPayListWebLayout(PayListNewResult result) {
        startLayoutWithParams(PayListWebLayout.class,
                getParams().add("payList", result), true);

    }

    /**
     * 只有一个支付渠道的逻辑处理
     */
    private void showSingleChannel(PayItem item) {

        // PayFlow starts the order for this one item. Only result code -2 is handled here; any
        // other code from the callback leaves this screen to other handlers.
        PayFlow.tryOrder(activity, item, orderInfo, new PayFlow.PayResultCallback() {
            @Override
            public void onResult(int resultCode, String resultMsg, int errorCode) {
                if (resultCode == -2) {
                    handlePayFailure(resultCode, resultMsg, errorCode);
                }
            }

        });

    }


    /**
     * Passes errorCode -1, so a -2 failure from here is always reported, because -1 is neither
     * 20001 nor 20002.
     */
    private void showPayFailure(int resultCode, String msg) {
        //统一调用handlePayFailure
        handlePayFailure(resultCode, msg, -1);

    }

    private void handlePayFailure(int resultCode, String msg, int errorCode) {
        dismissDialog();
        // Reporting happens only for -2 outside the age codes. For example (-2, msg, 500) is
        // reported and (-2, msg, 20002) is not; a -1 cancel is never reported.
        if (resultCode == -2
                && errorCode != 20001 && errorCode != 20002) {
            try {
                // Any throwable from reportPayError is caught, so notifyPayResult still runs.
                reportPayError(msg);
            } catch (Throwable throwable) {
            }
        }
        // Always notifies the result last, after loading is dismissed, whether or not the error
        // was reported.
        notifyPayResult(resultCode, msg, errorCode);
    }


}
