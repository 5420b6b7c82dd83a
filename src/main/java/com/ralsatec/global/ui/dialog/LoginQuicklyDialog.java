/*
 * Shows a cancelable progress indicator, records a quick-login tracking event and starts a no-UI
 * automatic or third-party login with the tourist login type; it has no content of its own.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralsatec.global.login.LoginNoUiManager;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

import java.util.Map;

public class LoginQuicklyDialog extends BaseDialog implements DialogInterface.OnCancelListener {

    public LoginQuicklyDialog(Activity act) {
        super(act);
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // 显示进度条，取消时回调onCancel
        showProgress(null, true, this);
        EventTracker.track(activity, "g_l_quickly", new Object[]{"v_end"});
        LoginNoUiManager.tryAutoOrThirdLogin(getActivity(), ThirdChannel.TOURIST.getValueInt());
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }

}
