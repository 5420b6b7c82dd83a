package com.ralsatec.global.listener;

import com.ralsatec.global.domain.GooglePlayOrder;

/** Receives the backend's verdict on a Google Play purchase. */
public interface IGoogleOrderListener {
    void onRet(String status, GooglePlayOrder order);
}
