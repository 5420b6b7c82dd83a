/*
 * Static entry points that return App Set ID and advertising ID lookups as two-element string
 * arrays, and read an install referrer from another app's content provider. Each ID type keeps one
 * lazily created provider, so its in-memory value lasts for the process. Every method is
 * synchronized on the class, which serializes that lazy creation. The ID lookups store to the
 * "devicesyn_local" preference file with their own provider instances, so they are cached apart
 * from DeviceIds.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralsatec.global.listener.IBridgeListener;

public class DeviceIdBridge {

    private static        IdProvider gaidProvider;
    private static        IdProvider appSetIdProvider;

    public synchronized static void fetchAppSetIdBridge(Context context, IBridgeListener<Void, String[]> listener) {
        if (appSetIdProvider == null) appSetIdProvider = new AppSetIdProvider();
        // The listener receives {in-memory or fetched value, value stored in preferences}, as
        // built by IdProvider.getIdsAsync.
        appSetIdProvider.getIdsAsync(context, listener, "devicesyn_local", "app_set_id_local");
    }

    public synchronized static void fetchGaidBridge(Context context, IBridgeListener<Void, String[]> listener) {
        if (gaidProvider == null) gaidProvider = new GaidProvider();
        gaidProvider.getIdsAsync(context, listener, "devicesyn_local", "gaid_local");
    }

    /**
     * Returns the install_referrer column of the first row for itemId. It returns an empty string
     * when neither provider authority resolves, when the query yields no row, or when anything
     * throws.
     */
    public synchronized static String getInstallReferrer(Context context, String itemId) {
        Cursor cursor = null;
        try {
            String pro_1 = "com.facebook.katana.provider.InstallReferrerProvider";
            String pro_2 = "com.instagram.contentprovider.InstallReferrerProvider";

            Uri referrerUri = null;
            // The first authority wins when both are installed; the second is tried only when the
            // first does not resolve.
            if (context.getPackageManager().resolveContentProvider(pro_1, 0) != null) {
                referrerUri = Uri.parse("content://" + pro_1 + "/" + itemId);
            } else if (context.getPackageManager().resolveContentProvider(pro_2, 0) != null) {
                referrerUri = Uri.parse("content://" + pro_2 + "/" + itemId);
            }
            if (referrerUri == null) {
                Log.i("hgsdk", "fb ir uri is null.");
                return "";
            }
            String field1 = "install_referrer";
            String field2 = "is_ct";
            String field3 = "actual_timestamp";

            String[] params = {field1, field2, field3};
            cursor = context.getContentResolver().query(referrerUri, params, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {

                Log.i("hgsdk", "fb ir cursor is null.");
                return "";
            } else {
                String installReferrer = cursor.getString(cursor.getColumnIndex(field1));
                Log.i("hgsdk", "fb ir " + installReferrer);
                return installReferrer;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
