package com.ralsatec.global.third.interfaces;

import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.PayResult;

/**
 * Outcome of a channel payment. Exactly one of the three is called per attempt.
 */
public interface OnPayListener {
    void onPaySucceed(ThirdChannel channel, PayResult result);

    void onPayFailed(ThirdChannel channel, String message);

    void onPayCancel(ThirdChannel channel);
}
