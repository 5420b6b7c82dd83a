package com.ralsatec.listener;

/**
 * The result of the account deletion page.
 */
public interface IAccountDeleteListener {
    void onSuccess();

    void onCancel();
}
