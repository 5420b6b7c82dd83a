/*
 * Shows the hu_text_role_bind_tip message with confirm and cancel, and reports the choice to the
 * Callback taken from the "callback" key.
 */
package com.ralsatec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.ralsatec.utils.ResourceUtils;

/**
 * Asks whether to bind a role to the web page that sent a clipboard command; key "callback".
 */
public class RoleBindDialog extends Dialog {
    public interface Callback {
        void onConfirm();

        void cancel();
    }

    public RoleBindDialog(Activity activity, DialogHelper.Params params) {
        super(activity);
        // The key must hold a Callback: another type throws ClassCastException here, and a missing
        // one makes either button throw NullPointerException.
        final Callback callback = (Callback) params.get("callback");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getLayoutId(activity, "hu_dialog_message"));
        ((TextView) findViewById(ResourceUtils.getId(activity, "hu_dialog_message")))
                .setText(ResourceUtils.getString(activity, "hu_text_role_bind_tip"));
        findViewById(ResourceUtils.getId(activity, "hu_dialog_confirm")).setOnClickListener(v -> {
            // Dismissing first lets the callback open another dialog without this one still on
            // top.
            dismiss();
            callback.onConfirm();
        });
        findViewById(ResourceUtils.getId(activity, "hu_dialog_cancel")).setOnClickListener(v -> {
            dismiss();
            callback.cancel();
        });
    }
}
