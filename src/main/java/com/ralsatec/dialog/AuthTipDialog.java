/*
 * Shows a one-button message dialog built from the shared hu_dialog_message layout with the
 * hu_text_auth_tip string.
 */
package com.ralsatec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralsatec.utils.ResourceUtils;

/**
 * Tells the player that a link needs a role that the game has not submitted yet.
 */
public class AuthTipDialog extends Dialog {
    public AuthTipDialog(Activity activity, DialogHelper.Params params) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getLayoutId(activity, "hu_dialog_message"));
        ((TextView) findViewById(ResourceUtils.getId(activity, "hu_dialog_message")))
                .setText(ResourceUtils.getString(activity, "hu_text_auth_tip"));
        // The shared layout has a cancel button; hiding it leaves confirm, which only dismisses,
        // as the one way out besides what DialogHelper allows.
        findViewById(ResourceUtils.getId(activity, "hu_dialog_cancel")).setVisibility(View.GONE);
        findViewById(ResourceUtils.getId(activity, "hu_dialog_confirm")).setOnClickListener(v -> dismiss());
    }
}
