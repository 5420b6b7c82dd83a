/*
 * Static, lazily created providers for the App Set ID, advertising ID and Gservices ID, all cached
 * under the "devicesyn" preference file. Each provider instance keeps its own in-memory value for
 * the process. After a lookup returns a non-empty ID, later calls are answered from memory or
 * preferences without a new platform query.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;

import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.utils.ConstantUtils;

public class DeviceIds {

    private static        IdProvider appSetIdProvider;
    private static        IdProvider gaidProvider;
    private static        IdProvider gservicesIdProvider;

    public synchronized static void getAppSetId(Context context, IResultListener listener) {
        if (appSetIdProvider == null) appSetIdProvider = new AppSetIdProvider();
        appSetIdProvider.getIdAsync(context, listener, "devicesyn", "app_set_id");
    }

    public synchronized static void getGaidDecrypted(Context context, IResultListener listener) {
        // Passes the raw ID through CryptoUtils.aesGcmEncryptToBase64 with
        // ConstantUtils.AES_ENC_KEY before delivery. Only the listener sees the transformed value;
        // memory and preferences keep the raw ID.
        getGaidTransformed(context, listener,
                s -> CryptoUtils.aesGcmEncryptToBase64(s, ConstantUtils.AES_ENC_KEY));
    }

    public synchronized static void getGaid(Context context, IResultListener listener) {
        getGaidTransformed(context, listener, null);
    }

    public synchronized static void getGaidTransformed(Context context, IResultListener listener,
                                                       IdProvider.IdTransformer transformer) {
        if (gaidProvider == null) gaidProvider = new GaidProvider();
        gaidProvider.getIdAsyncWithTransform(context, listener, "devicesyn", "gaid", transformer);
    }

    public static String getCachedGaid() {
        // Returns empty until some GAID lookup has created the provider. It reads memory only and
        // never starts a fetch.
        if (gaidProvider == null) return "";
        return gaidProvider.getCachedId();
    }

    public synchronized static String getGservicesId(Context context) {
        if (gservicesIdProvider == null) gservicesIdProvider = new GservicesIdProvider();
        return gservicesIdProvider.getIdBlocking(context, "devicesyn", "gfs_id");
    }

}
