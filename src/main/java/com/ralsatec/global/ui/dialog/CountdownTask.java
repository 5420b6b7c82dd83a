/*
 * Timer tick for BaseFullscreenDialog's countdown. It runs on the Timer thread, decrements the
 * dialog's counter and posts the label update to the dialog's handler.
 */
package com.ralsatec.global.ui.dialog;

import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final BaseFullscreenDialog dialog;
    final String format;
    final FancyButton button;

    CountdownTask(BaseFullscreenDialog dialog, String format, FancyButton button) {
        this.dialog = dialog;
        this.format = format;
        this.button = button;
    }

    @Override public void run() {
        dialog.countdownSeconds--;
        dialog.handler.post(new CountdownUiRunnable(this));
    }
}
