package com.ralsatec.listener;

/**
 * One value from the SDK, such as a device id.
 */
public interface IResultListener {
    void onRet(String result);
}
