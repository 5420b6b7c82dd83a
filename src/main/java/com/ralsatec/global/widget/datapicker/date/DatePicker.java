package com.ralsatec.global.widget.datapicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Date chooser of the age check. Months are 1 to 12 here (the platform picker inside counts from
 * 0); each change is reported to the listener.
 */
public class DatePicker extends FrameLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    private final android.widget.DatePicker picker;
    private OnDateSelectedListener listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new android.widget.DatePicker(context);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets the shown date. */
    public void setDate(int year, int month, int day) {
        picker.init(year, month - 1, day, (view, y, m, d) -> {
            if (listener != null) {
                listener.onDateSelected(y, m + 1, d);
            }
        });
    }

    /** Sets the latest date that can be chosen. */
    public void setMaxDate(long maxDate) {
        picker.setMaxDate(maxDate);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
