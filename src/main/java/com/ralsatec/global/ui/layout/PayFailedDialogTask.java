/*
 * Runnable that shows the pay-failed help dialog as an overlay on the layout's activity. The
 * dialog gets a DialogDismissListener, so the failure is reported only when the dialog closes, not
 * when it opens.
 */
package com.ralsatec.global.ui.layout;

import com.ralsatec.global.ui.dialog.PayFailedHelpDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;

class PayFailedDialogTask implements Runnable {
    final PayGoogleLayout layout;
    final String message;

    PayFailedDialogTask(PayGoogleLayout layout, String message) {
        this.layout = layout;
        this.message = message;
    }

    @Override
    public void run() {
        // The listener holds this task so it can later read both layout and message, which are
        // fixed at construction.
        DialogStack.ParamBuilder<String, Object> params = DialogStack.createParams()
                .add("key_overlay", Boolean.TRUE)
                .add("iResultListener", new DialogDismissListener(this));
        DialogStack.createAndShowDialog(layout.activity, PayFailedHelpDialog.class, params, true);
    }
}
