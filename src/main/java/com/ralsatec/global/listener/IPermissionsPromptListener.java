package com.ralsatec.global.listener;

/** Receives the result code of a permission prompt. */
public interface IPermissionsPromptListener {
    void onResult(int code);
}
