package com.ralsatec.listener;

import com.ralsatec.bean.UserInfo;

/**
 * The result of a login, an account switch or the pre-token check at init.
 */
public interface ILoginListener {
    void onSuccess(UserInfo userInfo);

    void onFailed(String msg);

    void onCancel();
}
