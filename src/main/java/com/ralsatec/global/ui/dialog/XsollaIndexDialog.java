/*
 * Has no content of its own. It fetches a Xsolla payment URL as soon as its data is set. The
 * request needs a current login result; without one, or on a request failure or an empty URL, it
 * tracks an event, shows a toast and closes every dialog. With a URL, it either opens the URL in
 * an external browser and closes everything, or shows XsollaWebDialog overlaid with the URL and
 * the response. Tracking events mark the start, success and failure.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.XsollaResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ErrorUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取X支付弹窗的URL
 */
public class XsollaIndexDialog extends BaseDialog {
    private OrderInfo orderInfo;
    /**
     * Taken from the "isOut" parameter. When true, the payment page opens outside the app.
     */
    private boolean openExternal;
    private String cpUid;

    public XsollaIndexDialog(Activity context) {
        super(context);
        EventTracker.track(context, "g_xsolla_indexdialog_start", new Object[0]);
    }

    private void requestPaymentUrl() {
        // The spinner is shown before the login check, so the early return below closes it.
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put(ParamKeys.AREA, orderInfo.getServerId());
        params.put(ParamKeys.GAME_NAME, orderInfo.getRoleName());
        params.put(ParamKeys.ROLE, orderInfo.getRoleId());
        params.put(ParamKeys.CUSTOM_MSG, orderInfo.getCustomMsg());
        params.put(ParamKeys.CP_UID, cpUid);
        LoginResult loginResult = Global.getInstance().getLoginResult();
        // Without a login result, no request is sent and the whole stack is closed.
        if (loginResult == null) {
            closeProgress();
            CommonUtils.showToast(activity, "Please login first!!!", 0);
            DialogStack.removeAllAndFinish(activity);
            return;
        }
        params.put("accessToken", loginResult.getAccessToken());
        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.PAY_XSOLLA.getFullUrl(), params, new ResultCallbackBase<XsollaResult>(XsollaResult.class) {
            @Override
            public void onFailure(int statusCode, String error_msg) {
                closeProgress();
                EventTracker.track(activity, "g_xsolla_geturl_failed", new Object[]{"code:" + statusCode + " msg:" + error_msg});
                CommonUtils.showToast(activity, error_msg, 0);
                DialogStack.removeAllAndFinish(activity);
            }

            @Override
            public void onSuccess(XsollaResult result, boolean isCache) {
                closeProgress();
                // A null result or an empty URL is handled like a failure, with its own tracked
                // message.
                if(result != null && !TextUtils.isEmpty(result.getXsollaUrl())) {
                    EventTracker.track(activity, "g_xsolla_geturl_succ", new Object[]{result.getXsollaUrl()});
                    if (openExternal) {
                        openUrlInBrowser(activity, result.getXsollaUrl());
                        DialogStack.removeAllAndFinish(activity);
                    } else {
                        DialogStack.ParamBuilder<String, Object> param = DialogStack.createParams()
                                .add("key_overlay", Boolean.TRUE)
                                .add(ParamKeys.XSOLLA_URL, result.getXsollaUrl()).add("order_result", result);
                        DialogStack.createAndShowDialog(activity, XsollaWebDialog.class, param,true);
                    }
                }else {
                    EventTracker.track(activity, "g_xsolla_geturl_failed", new Object[]{"xsollaUrl is null"});
                    CommonUtils.showToast(activity, "xsollaUrl is null", 0);
                    DialogStack.removeAllAndFinish(activity);
                }

            }
        });
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        orderInfo = (OrderInfo) getDataParam("data");
        // The "isOut" parameter must be present, because the cast value is unboxed to a boolean
        // here.
        openExternal = (Boolean) getDataParam("isOut");
        cpUid = (String) getDataParam("cpUid");
        // The request starts during initData, before any content is initialised.
        requestPaymentUrl();
    }

    @Override
    protected int getContentLayoutId() {
        // Returns 0 rather than a layout resource, and initContent below sets nothing up.
        return 0;
    }

    @Override
    protected void initContent(Map<String, Object> savedInstanceState) {

    }

    @Override
    public void showAfter() {
        super.showAfter();
    }

    /**
     * A failure to start the view Intent, such as no app that can handle the URL, is logged and
     * not rethrown. The success callback closes the stack either way.
     */
    public void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }
}
