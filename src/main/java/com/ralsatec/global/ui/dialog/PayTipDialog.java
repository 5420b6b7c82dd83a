/*
 * Two-button payment prompt built directly on BaseSizedDialog. The constructor makes a titleless,
 * transparent window, inflates the pay-tip layout and binds the buttons. Sure only dismisses;
 * cancel dismisses, reports a pay result of -1 and clears the activity's page stack. The window is
 * 70% of the base height and 80% of the base width.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.dialog.BaseSizedDialog;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.layout.manager.ActivityPageStack;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

public class PayTipDialog extends BaseSizedDialog {

    private FancyButton sureButton, cancelButton;

    private TextView messageView;

    public PayTipDialog(Activity activity) {
        super(activity);
        setupWindow();
    }

    private void setupWindow() {
        // requestFeature must come before setContentView; Android throws if content has already
        // been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent background, so only the layout's own drawing is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(ResUtils.id(activity, R.layout.hg_sdk_dialog_pay_tip));
        bindButtons();
    }

    protected void bindButtons() {
        messageView = findViewById(ResUtils.id(activity, R.id.message));
        sureButton = findViewById(ResUtils.id(activity, R.id.btnSure));
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayTipDialog.this.dismiss();
            }
        });
        cancelButton = findViewById(ResUtils.id(activity, R.id.btnCancle));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is the only path here that reports to Global; it reports -1, the same
                // value the flows above use for a user cancel.
                PayTipDialog.this.dismiss();
                Global.getInstance().noticePayResult(-1, null);
                ActivityPageStack.clearActivity(activity);
            }
        });
    }

    @Override
    public int getLayoutHeight() {
        // The cast truncates: a base height of 1001 gives 700.
        return (int) (super.getLayoutHeight() * 0.7);
    }


    @Override
    public int getLayoutWidth() {
        return (int) (super.getLayoutWidth() * 0.8);
    }

    @Override
    public void onBackPressed() {
        // Back only dismisses; unlike the cancel button, it reports no pay result and leaves the
        // page stack alone.
        dismiss();
    }
}
