/*
 * Listener given to the pay-failed help dialog. When onRet fires, it ignores resultMsg and ends
 * the payment with code -2 and the error text kept in its task.
 */
package com.ralsatec.global.ui.layout;

import android.util.Log;

import com.ralsatec.global.listener.IResultListener;

class DialogDismissListener implements IResultListener {
    final PayFailedDialogTask task;

    DialogDismissListener(PayFailedDialogTask task) {
        this.task = task;
    }

    @Override
    public void onRet(String resultMsg) {
        Log.d("hgsdk", "pay failed help dialog dismiss..");
        task.layout.onPayFailure(-2, task.message);
    }
}
