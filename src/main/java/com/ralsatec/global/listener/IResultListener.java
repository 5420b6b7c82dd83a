package com.ralsatec.global.listener;

/** Receives one string result (a JSON text or a status). */
public interface IResultListener {
    void onRet(String ret);
}
