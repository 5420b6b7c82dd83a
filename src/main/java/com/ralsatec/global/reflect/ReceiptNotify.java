package com.ralsatec.global.reflect;

import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.utils.Logger;

import java.util.HashMap;

/**
 * The receipt check of the store bridges: posts the receipt to the store's notify endpoint. Server code 0 is
 * reported as "success"; any other code passes the server message, and a transport failure the error text, so
 * the listener never gets null.
 */
final class ReceiptNotify {
    private ReceiptNotify() {
    }

    static void post(Context context, UrlConfig.ApiEndpoint endpoint, HashMap<String, Object> map, final String tag, final IResultListener resultListener) {
        TrackDataBuilder.track(context, endpoint.getFullUrl(), map, new ResultCallbackBase<Result>(Result.class) {
            @Override
            public void onSuccess(Result result, boolean isFromCache) {
                Logger.d(tag, "verify receipt...onSuccess code=" + result.getCode() + ", msg=" + result.getMsg());
                if (result.getCode() == 0) {
                    resultListener.onRet("success");
                    return;
                }
                resultListener.onRet(result.getMsg() != null ? result.getMsg() : "code " + result.getCode());
            }

            @Override
            public void onFailure(int code, String err) {
                Logger.d(tag, "verify receipt...onFailure code=" + code + ", err=" + err);
                resultListener.onRet(err != null ? err : "code " + code);
            }
        });
    }
}
