package com.ralsatec.global.listener;

/** Receives the agreements to show, as the backend's JSON answer, or an error message. */
public interface IProtocolListener {
    void onResult(String json);

    void onFailed(String msg);
}
