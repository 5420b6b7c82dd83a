package com.ralsatec.global.listener;

/** Receives the outcome of an action that carries no value. */
public interface IStatusListener {
    void onSuccess();

    void onFailed(String msg);
}
