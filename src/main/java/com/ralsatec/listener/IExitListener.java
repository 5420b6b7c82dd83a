package com.ralsatec.listener;

/**
 * The result of the facade's exit.
 */
public interface IExitListener {
    void onSuccess();

    void onFailed(String msg);
}
