/*
 * Date-picker dialog opened by AgeConfirmDialog. initData reads the starting date and the listener
 * from the params. initViews seeds the DatePicker, turning zero parts into 2000-1-1 defaults, and
 * caps it at the current time. The picker's callback keeps the latest selection in fields. Confirm
 * hands that date to the listener and closes; the close control closes without notifying.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.NormalBaseDialog;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.datapicker.date.DatePicker;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class AgeDateSelectDialog extends NormalBaseDialog {

    private DateSelectListener listener;

    private int year;
    private int month;
    private int day;

    public interface DateSelectListener {
        void onDateSelected(int y, int m, int d);
    }

    public AgeDateSelectDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutHeight() {
        return dp2px(202 + 57);
    }

    @Override
    public int getLayoutWidth() {
        return dp2px(422);
    }

    @Override
    public void initData(Map<String, Object> dataParams) {
        super.initData(dataParams);
        this.listener = (DateSelectListener) getDataParam("k_listener");
        // k_year, k_month and k_day must be supplied as Integer values; AgeConfirmDialog always
        // passes all three.
        this.year = (Integer) getDataParam("k_year");
        this.month = (Integer) getDataParam("k_month");
        this.day = (Integer) getDataParam("k_day");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_dialog_age_date_select_dialog;
    }

    @Override
    protected void initViews(Map<String, Object> dataParams) {
        FancyButton confirmButton = (FancyButton) findView(R.id.hg_sdk_btn_confirm);
        DatePicker datePicker = (DatePicker) findView(R.id.date_picker);

        // Each zero part is defaulted on its own; for example, 1990, 0, 0 becomes 1990-1-1.
        if (year == 0) {
            year = 2000;
        }
        if (month == 0) {
            month = 1;
        }
        if (day == 0) {
            day = 1;
        }
        datePicker.setDate(year, month, day);
        // Caps the picker at the current time in milliseconds.
        datePicker.setMaxDate(System.currentTimeMillis());

        datePicker.setOnDateSelectedListener(new DatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int y, int m, int d) {
                Logger.d("AgeDateSelectDialog...onDateSelected..year: " + y + " month: " + m + " day: " + d);
                // The fields track every change, so confirm sends the latest date; if the picker
                // is never touched, confirm sends the seeded date, such as 2000-1-1, which passes
                // AgeConfirmDialog's positivity check.
                year = y;
                month = m;
                day = d;
            }
        });

        findView(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends nothing to the listener, so AgeConfirmDialog keeps its previous
                // date and showLocked stays set.
                onToolBarBack();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDateSelected(year, month, day);
                }
                onToolBarBack();
            }
        });
    }
}
