/*
 * Shows a fixed-size notice whose confirm button closes it, removes it from DialogStack and then
 * calls the optional IResultListener from the "iResultListener" param with an empty string.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.manger.NormalBaseDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class PayFailedHelpDialog extends NormalBaseDialog {

    private IResultListener resultListener;
    private FancyButton confirmButton;


    public PayFailedHelpDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {

        // Sets the root to a fixed 389 by 265 dp box centred in its FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(389), dp2px(265));
        layoutParams.gravity = Gravity.CENTER;
        View mainView = findView(R.id.layout_root);
        mainView.setLayoutParams(layoutParams);

    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        resultListener = (IResultListener) getDataParam("iResultListener");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The dialog is closed and removed from the stack before the listener runs; the listener
        // is null-checked because the param may be absent.
        if (v == confirmButton) {
            finish();
            DialogStack.removeDialog(activity, this);
            if (resultListener != null) {
                resultListener.onRet("");
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_pay_failed_tip;
    }

}
