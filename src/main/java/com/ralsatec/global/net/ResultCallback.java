/*
 * Callback contract for Result-typed requests, with the same three methods as ModelCallback.
 */
package com.ralsatec.global.net;

import com.ralsatec.global.domain.Result;

public interface ResultCallback<T extends Result> {

    void onSuccess(T response, boolean fromCache);

    T getResponseResultObject();

    void onFailure(int errcode, String error);
}
