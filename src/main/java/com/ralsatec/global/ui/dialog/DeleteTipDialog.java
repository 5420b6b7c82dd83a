/*
 * Asks the user to confirm a deletion and reports a confirm press to an optional listener passed
 * in the dialog data under callback. Both buttons and the back key run the base toolbar back
 * handling, and only confirm then calls the listener.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class DeleteTipDialog extends BaseDialog {

    private FancyButton sureButton;
    private FancyButton cancelButton;

    private OnConfirmListener callback;

    public DeleteTipDialog(Activity activity) {
        super(activity);
    }

    /**
     * 初始化布局控件
     */
    @Override
    protected void initContent(Map<String, Object> data) {
        sureButton = (FancyButton) findViewById(R.id.btnSure);
        sureButton.setOnClickListener(this);
        cancelButton = (FancyButton) findViewById(R.id.btnCancle);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // Set dimensions
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), (int) (getLayoutHeight() * 0.65));
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // Needed data: callback
        callback = (OnConfirmListener) getDataParam("callback");
    }

    @Override
    public void onBackPressed() {
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == sureButton) {
            // Toolbar back handling runs before the callback, so the listener acts after this
            // dialog's own back step.
            onToolBarBack();
            if (callback != null) {
                callback.onConfirm();
            }
        } else if (v == cancelButton) {
            onToolBarBack();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_delete_tip;
    }

    /**
     * Click confirm button callback
     */
    public interface OnConfirmListener {
        void onConfirm();
    }
}
