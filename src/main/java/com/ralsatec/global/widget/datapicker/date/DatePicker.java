package com.ralsatec.global.widget.datapicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Date chooser of the age check. Months are 1 to 12 here (the platform picker inside counts from
 * 0); each change is reported to the listener.
 */
public class DatePicker extends FrameLayout {

    public interface a_2 {
        void a(int year, int month, int day);
    }

    private final android.widget.DatePicker picker;
    private a_2 listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new android.widget.DatePicker(context);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets the shown date. */
    public void a(int year, int month, int day) {
        picker.init(year, month - 1, day, (view, y, m, d) -> {
            if (listener != null) {
                listener.a(y, m + 1, d);
            }
        });
    }

    /** Sets the latest date that can be chosen. */
    public void a(long maxDate) {
        picker.setMaxDate(maxDate);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }
}
