package com.ralsatec.global.storage;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/** Login times of the account history, in the device's date and time format. */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }
}
