package com.ralsatec.global.listener;

/** Told when the login dialog is shown (true) or closed (false). */
public interface LoginDlgShowListener {
    void onResult(Boolean isShow);
}
