package com.ralsatec.listener;

/**
 * The result of a share, with the platform it went to.
 */
public interface IShareListener {
    void onShareSucceed(int platform);

    void onShareFailed(int platform, String msg);

    void onShareCancel(int platform);
}
