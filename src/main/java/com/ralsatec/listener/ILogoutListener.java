package com.ralsatec.listener;

/**
 * The result of a logout, by the game or by the SDK.
 */
public interface ILogoutListener {
    void onSuccess();

    void onFailed(String msg);
}
