package com.ralsatec.listener;

/**
 * The result of undoing an account deletion.
 */
public interface IAccountUnCancellationListener {
    void onSuccess();

    void onFailed(String msg);
}
