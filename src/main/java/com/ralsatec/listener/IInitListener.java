package com.ralsatec.listener;

/**
 * The result of the facade's init.
 */
public interface IInitListener {
    void onSuccess();

    void onFailed(String msg);
}
