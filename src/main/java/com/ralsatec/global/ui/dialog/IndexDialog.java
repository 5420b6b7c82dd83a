/*
 * Works as a dialog with no layout of its own that routes the user into the login UI once it has
 * been shown. showAfter tracks the event and then calls showNextDialog. When a pending SDK-logout
 * flag is set and a previous user exists, LoginHistoryDialog is opened. Otherwise LoginDialog is
 * created with the dialog_back value received in initData.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.config.InitStateTracker;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ConstantUtils;

import java.util.Map;

public class IndexDialog extends BaseDialog {

    private boolean canBack;

    public IndexDialog(Activity activity) {
        super(activity);
        EventTracker.trackNamed(activity,"g_l_getlogtype","v_start",new Object[0]);
    }

    /**
     * Returns no view and layout id 0, because this dialog only decides which dialog comes next.
     */
    @Override
    protected View inflateLayout() {
        return null;
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(Map<String, Object> data) {

    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // Defaults to false and is passed on unchanged to LoginDialog as dialog_back.
        canBack = getDataParam("dialog_back", Boolean.FALSE);
    }

    @Override
    public void showAfter() {
        super.showAfter();
        EventTracker.trackNamed(activity,"g_l_getlogtype","v_end",new Object[]{"can_back",canBack});
        showNextDialog();
    }

    private void showNextDialog() {
        // Login channels are tracked and the device is registered only when InitStateTracker
        // reports that everything is ready. The routing below runs either way.
        if(InitStateTracker.allReady()){
            EventTracker.track(activity, "g_l_getlogtype",new Object[]{"login_list", LoginHelper.getLoginChannels()});
            LoginHelper.registerDevice(activity);
        }

        if(ConstantUtils.hasInvokeSdkLogout){
            // The flag is cleared before checking for a saved user, so it acts once even when no
            // user is found and the flow falls through to LoginDialog.
            ConstantUtils.hasInvokeSdkLogout = false;
            if(LoginHelper.getLatestUser(activity) != null){
                DialogStack.showDialogWithData(activity, LoginHistoryDialog.class,DialogStack.createParams().add("key_overlay", Boolean.TRUE));
                return;
            }
        }
        DialogStack.ParamBuilder<String, Object> builder = DialogStack.createParams().add("key_overlay", Boolean.TRUE).add("dialog_back", canBack);
        // The final true argument is passed through to DialogStack.createAndShowDialog together
        // with the overlay and back parameters.
        DialogStack.createAndShowDialog(activity, LoginDialog.class, builder, true);
    }
}
