/*
 * Callback contract for JsonModel requests. It supplies a result object, then receives success
 * with a cache flag, or an error code and message.
 */
package com.ralsatec.global.net;

public interface ModelCallback<T extends JsonModel> {

    void onSuccess(T response, boolean fromCache);

    T getResponseResultObject();

    void onFailure(int errcode, String error);
}
