// Stand-in for the installed Facebook app's install-referrer provider (a host program, not a library):
// the example host registers it under the app's authority. It answers the referrer that the setting
// (system property) standin.facebook.referrer names, for any app id asked, and no row when none is set.
package com.facebook.katana.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class InstallReferrerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider";
    public static final String REFERRER_SETTING = "standin.facebook.referrer";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The row of the app id that ends the uri: install_referrer, is_ct (0: not a click-through), actual_timestamp. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{"install_referrer", "is_ct", "actual_timestamp"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String referrer = System.getProperty(REFERRER_SETTING, "");
        if (referrer.isEmpty() || uri.getLastPathSegment() == null) {
            return cursor;
        }
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = columns[i].equals("install_referrer") ? referrer
                    : columns[i].equals("actual_timestamp") ? System.currentTimeMillis() / 1000 : 0;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
