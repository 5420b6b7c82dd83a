/*
 * Supplies the Gservices android_id synchronously through fetchId, which IdProvider.getIdBlocking
 * calls once neither memory nor preferences hold a value.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralsatec.global.listener.IResultListener;

public class GservicesIdProvider extends IdProvider {

    @Override
    protected String fetchId(Context context) {
        return readGservicesId(context);
    }

    @Override
    public void fetchAsync(Context context, IResultListener listener) {

    }

    private String readGservicesId(Context context) {
        try {

            Uri uri = Uri.parse("content://com.google.android.gsf.gservices");
            String field = "android_id";
            String[] params = {field};
            // The key goes in as a selection argument rather than a projection, and the value is
            // then read from column 1 of the first row.
            Cursor c = context.getContentResolver().query(uri, null, null, params, null);
            // A cursor with no row or fewer than two columns yields null; a null cursor falls
            // through to the final null return.
            if (c != null && (!c.moveToFirst() || c.getColumnCount() < 2)) {
                if (!c.isClosed()) {
                    c.close();
                }
                return null;
            }
            if (c != null) {
                try {
                    // The stored value is a decimal long and is rewritten as lowercase hex, so
                    // "255" becomes "ff". A non-numeric value yields null.
                    String gfsIdString = Long.toHexString(Long.parseLong(c.getString(1)));
                    if (!c.isClosed()) {
                        c.close();
                    }
                    return gfsIdString;
                } catch (NumberFormatException e) {
                    if (!c.isClosed()) {
                        c.close();
                    }
                    return null;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

}
