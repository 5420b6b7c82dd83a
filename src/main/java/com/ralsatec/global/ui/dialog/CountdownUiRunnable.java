/*
 * Applies one countdown tick on the handler thread by writing the remaining seconds into the send
 * button's label.
 */
package com.ralsatec.global.ui.dialog;

import android.text.TextUtils;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

class CountdownUiRunnable implements Runnable {
    final CountdownTask task;
    CountdownUiRunnable(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Without a format, the hg_sdk_login_code_format string gets the seconds as text; a custom
        // format is given the int value itself.
        if (TextUtils.isEmpty(task.format)) {
            task.button.setText(task.dialog.activity.getString(ResUtils.id(task.dialog.activity, R.string.hg_sdk_login_code_format), String.valueOf(task.dialog.countdownSeconds)));
        } else {
            task.button.setText(String.format(task.format, task.dialog.countdownSeconds));
        }
        // At zero the timer is cancelled, and the button is relabeled, recolored and enabled, with
        // the counter reset to 60 for the next start.
        if (task.dialog.countdownSeconds == 0) {
            task.dialog.cancelTimer();
            task.button.setText(task.dialog.getString(R.string.hg_sdk_email_edit_verify_again));
            task.button.setTextColor(task.dialog.activity.getResources().getColor(ResUtils.id(task.dialog.activity, R.color.hg_sdk_dialog_button_normal_color_v2)));
            task.button.setEnabled(true);
            task.dialog.countdownSeconds = 60;
        }
    }
}
