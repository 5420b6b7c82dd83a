/*
 * Base for full-screen dialogs. It applies the full-screen theme, the login background color, back
 * and close toolbar flags read from params, and a choice of fade or slide window animation. It
 * also runs a verification-code countdown. Each start resets countdownSeconds to 60, disables the
 * send button and schedules a CountdownTask every second. The task decrements the counter and
 * posts a CountdownUiRunnable to the dialog's handler, which relabels the button; at zero it
 * cancels the timer and re-enables the button. Each start cancels any earlier timer, so only one
 * countdown runs at a time.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.callback.ActivityCallback;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;
import java.util.Timer;

public abstract class BaseFullscreenDialog extends BaseDialog {

    private Timer timer = null;
    /**
     * Shared with CountdownTask, which decrements it on the Timer thread, and with
     * CountdownUiRunnable, which reads and resets it on the handler.
     */
    int countdownSeconds = 60;

    @Override
    protected void initViews(Map<String, Object> dataParams) {
        initBackground();
    }

    public BaseFullscreenDialog(Activity activity) {
        this(activity, ResUtils.id(activity, R.style.HgThemeFullScreenDialog));
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    public BaseFullscreenDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    public boolean useSlideAnimation() {
        return false;
    }

    /**
     * Nulls the timer after cancelling it, so isTimerRunning returns false and the next start
     * creates a fresh Timer; this does nothing when no timer exists.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    protected boolean isTimerRunning() {
        return timer != null;
    }

    protected void initBackground() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.layout_base);
        layout.setBackgroundColor(resolveColor(R.color.hg_sdk_login_bg_color_v2));
    }

    @Override
    public void onBackPressed() {
        // Back always reaches super first; onToolBarBack runs only while the back UI is visible.
        super.onBackPressed();
        if (isBackUIVisible()) {
            onToolBarBack();
        }
    }

    @Override
    public void initData(Map<String, Object> dataParams) {
        super.initData(dataParams);
        // By default the back button is shown and the close button hidden, unless the params say
        // otherwise.
        showBackButton = getDataParam("key_show_back", true);
        showCloseButton = getDataParam("key_show_close", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no window there is nothing to animate, so setup stops here.
        if (getWindow() == null) {
            return;
        }
        if (!isBackUIVisible() || useSlideAnimation()) {
            getWindow().setWindowAnimations(ResUtils.id(activity, R.style.ZZFadeDialogAnimation));
            return;
        }
        getWindow().setWindowAnimations(ResUtils.id(activity, R.style.ZZSlideDialogAnimation));
    }

    @Override
    public void show() {
        super.show();
    }

    protected void startCountdown(final FancyButton sendCodeButton, final EditText inputCode) {
        startCountdownInternal(sendCodeButton, inputCode, null);
    }

    protected void startCountdownWithFormat(final FancyButton sendCodeButton, final EditText inputCode, String codeFormat) {
        startCountdownInternal(sendCodeButton, inputCode, codeFormat);
    }

    private void startCountdownInternal(final FancyButton sendCodeButton, final EditText inputCode, final String codeFormat) {
        // Cancelling first stops a repeated tap from leaving two timers decrementing the same
        // counter.
        cancelTimer();
        countdownSeconds = 60;
        sendCodeButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_dialog_get_code_default_color_v2)));
        sendCodeButton.setEnabled(false);
        // Clearing focus and then requesting it moves focus to the code input.
        inputCode.clearFocus();
        inputCode.requestFocus();

        CountdownTask task = new CountdownTask(this, codeFormat, sendCodeButton);
        timer = new Timer();
        // The delay is 0, so the first tick runs at once and the label shows 59 first, never 60.
        timer.schedule(task, 0, 1000);
    }

    @Override
    protected void onToolBarClose() {
        // Close removes every stacked dialog; the flag passed says whether the activity implements
        // ActivityCallback.
        DialogStack.removeAllDialogs(activity, activity instanceof ActivityCallback);
    }
}
