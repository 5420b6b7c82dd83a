/*
 * Wraps a ResultCallback so that every event is logged and then forwarded to the delegate. The
 * exception is error code -101, which goes to the global token-expired handling instead of the
 * delegate.
 */
package com.ralsatec.global.net;

import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.Logger;

public final class ResponseWrapper {
    public static <T extends Result> ResultCallback<T> wrap(final ResultCallback<T> delegateCallback) {
        return new ResultCallback<T>() {
            public final T getResponseResultObject() {
                Logger.d("RespWrapper getResponseResultObject .");
                return delegateCallback.getResponseResultObject();
            }

            @Override
            public void onFailure(int errcode, String errMsg) {
                Logger.d("RespWrapper onFailure statusCode:" + errcode + ";err:" + errMsg);

                // -101: token expired
                if (errcode == -101) {
                    // While the rate limiter reports the token-expired action as limited, the
                    // failure is dropped: neither Global nor the delegate is told.
                    if (RateLimiter.isLimited(RateLimiter.RateAction.TOKEN_EXPIRED)) return;
                    Global.getInstance().handleTokenExpiredLogic(errMsg);
                } else {
                    delegateCallback.onFailure(errcode, errMsg);
                }
            }

            @Override
            public void onSuccess(T response, boolean fromCache) {
                Logger.d("RespWrapper onSuccess .");
                delegateCallback.onSuccess(response, fromCache);
            }

        };
    }
}
