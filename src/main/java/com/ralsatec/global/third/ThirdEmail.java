/*
 * Email login opens EmailLoginNewDialog on the dialog stack and leaves the listener with that
 * dialog to report the result. No server request is made here, and init and isSessionValid hold no
 * state.
 */
package com.ralsatec.global.third;

import android.app.Activity;

import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.EmailLoginNewDialog;
import com.ralsatec.global.utils.Logger;

import java.util.Map;

public class ThirdEmail extends BaseThird {

    public ThirdEmail(Activity activity) {
        super(activity);
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.EMAIL_LOGIN;
    }

    @Override
    public void init(Map<String, Object> params) {
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public void login(OnLoginListener listener) {
        Logger.d("hgsdk", "email....login....start");

        DialogStack.ParamBuilder<String, Object> paramBuilder = DialogStack.createParams().add("login_listener", listener);
        // Requests a back button and no close button, and the dialog receives the listener under
        // "login_listener".
        paramBuilder.add("key_overlay", true).add("key_show_back", true).add("key_show_close", false);
        DialogStack.createAndShowDialog(mActivity, EmailLoginNewDialog.class,paramBuilder, false);

    }
}
