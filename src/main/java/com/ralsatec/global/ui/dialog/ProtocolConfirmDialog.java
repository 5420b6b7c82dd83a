/*
 * Full-screen confirm dialog with a centred 337 by 146 dp box. It takes an IStatusListener from
 * the "k_callback" param: confirm calls onSuccess, cancel calls onFailed("cancel"), and both then
 * finish the dialog. Without a callback the buttons only close it.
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

public class ProtocolConfirmDialog extends BaseDialog {

    private FancyButton confirmButton;
    private FancyButton cancelButton;

    private IStatusListener callback;


    public ProtocolConfirmDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_protocal_confirm;
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        confirmButton  = (FancyButton) findView(R.id.btn_confirm);
        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(337), dp2px(146));
        layoutParams.gravity = Gravity.CENTER;
        View mainView = findView(R.id.layout_root);
        mainView.setLayoutParams(layoutParams);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // Read straight from the params map; a value that is not an IStatusListener throws
        // ClassCastException here.
        callback = (IStatusListener)params.get("k_callback");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == confirmButton) {
            // The callback runs before finish, so it sees the dialog still open.
            if (callback != null) {
                callback.onSuccess();
            }
            finish();
        } else if (v == cancelButton) {
            if (callback != null) {
                callback.onFailed("cancel");
            }
            finish();
        }
    }

    @Override
    public void setContentView(View view) {
        // Calls the two-argument overload, not this method, and wraps each content view in
        // match-parent params; the window is then stretched to full screen.
        setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = -1;
        params.height = -1;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }
}
