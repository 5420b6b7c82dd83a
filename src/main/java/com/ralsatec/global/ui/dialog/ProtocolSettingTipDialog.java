/*
 * Asks the user to confirm a choice and reports it to the listener passed as "k_callback". Confirm
 * calls onSuccess and Cancel calls onFailed("cancel"); both then close through onToolBarBack. The
 * visible box is sized from getLayoutWidth and getLayoutHeight and centred in a full-screen
 * window.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class ProtocolSettingTipDialog extends BaseDialog {

    private FancyButton btnConfirm;
    private FancyButton btnCancel;
    private IStatusListener callback;

    public ProtocolSettingTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        btnConfirm = (FancyButton) findView(R.id.btn_confirm);
        btnCancel = (FancyButton) findView(R.id.btn_cancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        callback = (IStatusListener) data.get("k_callback");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view); 
        if (view == btnConfirm) {
            if (callback != null) {
                callback.onSuccess();
            }
            onToolBarBack();
        } else if (view == btnCancel) {
            if (callback != null) {
                callback.onFailed("cancel");
            }
            onToolBarBack();
        }
    }

    @Override
    public void setContentView(View view) {
        this.setContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_protocol_setting_tip;
    }
}
