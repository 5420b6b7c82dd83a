package com.ralsatec.listener;

/**
 * The answer of a framework request: a code and the response body.
 */
public interface ICommonListener {
    void onSuccess(int code, String body);

    void onFailed(int code, String body);
}
