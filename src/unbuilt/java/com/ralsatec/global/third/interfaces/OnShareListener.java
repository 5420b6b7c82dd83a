package com.ralsatec.global.third.interfaces;

import com.ralsatec.global.third.ThirdChannel;

/**
 * Outcome of a channel share.
 */
public interface OnShareListener {
    void onShareSucceed(ThirdChannel channel);

    void onShareFailed(ThirdChannel channel, String message);

    void onShareCancel(ThirdChannel channel);
}
