package com.ralsatec.listener;

/**
 * The result of a page opened in the in-app browser.
 */
public interface IBrowserCallback {
    void onSuccess(String result);

    void onFailed(String code, String msg);
}
