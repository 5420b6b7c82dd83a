package com.ralsatec.global.third.interfaces;

import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;

/**
 * Outcome of a third-party login. Exactly one of the three is called per attempt.
 */
public interface OnLoginListener {
    void onLoginSucceed(ThirdChannel channel, LoginResult result);

    void onLoginFailed(ThirdChannel channel, String message);

    void onLoginCancel(ThirdChannel channel);
}
