/*
 * A text view that works as a resend button with a 60-second countdown. startCountDown disables
 * the view and shows the seconds left on each tick. When the timer finishes, it shows the retry
 * text and enables the view again. The overridden setEnabled keeps the text color tied to the
 * enabled state, so disabled and counting use one color and enabled uses the other.
 */
package com.ralsatec.global.widget.textview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.utils.ResUtils;

/**
 * 倒计时文本控件
 */
public class CountDownTextView extends TextView {
    private Context context;
    /**
     * Only one timer is kept. It is replaced on each start and cleared on cancel, and it is null
     * when no countdown is running.
     */
    private CountDownTimer timer;

    public CountDownTextView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

  
    /**
     * 开始倒计时。
     */
    public void startCountDown() {
        // Cancelling first ensures two timers never tick into the same view when start is called
        // again mid-countdown.
        cancelCountDown();
        setEnabled(false);
        // The total of 60200 ms rather than 60000 lets the first tick show 60s instead of 59s:
        // 60200 / 1000 = 60 with integer division. Ticks then fall roughly every 1000 ms.
        timer = new CountDownTimer(60200, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 59850 ms left is shown as "59s".
                String value = millisUntilFinished / 1000 + "s";
                CountDownTextView.this.setTextColor(context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_has_bind_text_color_v2)));
                CountDownTextView.this.setText(value);
            }

            @Override
            public void onFinish() {
                String value = ResourceHelper.getStringValue(CountDownTextView.this.context, "hg_sdk_email_edit_verify_again");
                CountDownTextView.this.setText(value);
                CountDownTextView.this.setTextColor(context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_not_bind_text_color_v2)));
                // Re-enabling also resets the color through the overridden setEnabled, after the
                // color set on the line above.
                setEnabled(true);
            }
        };
        timer.start();
    }

    /**
     * 取消倒计时。
     */
    public void cancelCountDown() {
        // Cancelling with no timer running does nothing, so this can be called at any time, for
        // example when the view is detached.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setTextColor(getContext().getResources().getColor(ResUtils.id(getContext(), R.color.hg_sdk_not_bind_text_color_v2)));
        } else {
            setTextColor(getContext().getResources().getColor(ResUtils.id(getContext(), R.color.hg_sdk_has_bind_text_color_v2)));
        }
    }

    /**
     * Stores the context used later by the timer callbacks and sets the enabled-state color as the
     * starting look.
     */
    private void init(Context context) {
        this.context = context;
        CountDownTextView.this.setTextColor(context.getResources().getColor(ResUtils.id(context, R.color.hg_sdk_not_bind_text_color_v2)));
    }
}
