/*
 * Reads the advertising ID on a pooled background thread, because the Play services
 * AdvertisingIdClient call blocks. The result is posted to the listener on the main thread.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralsatec.global.cache.ThreadPoolHelper;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.utils.CommonUtils;

public class GaidProvider extends IdProvider {

    @Override
    public synchronized void fetchAsync(Context context, IResultListener listener) {
        ThreadPoolHelper.getInstance().execute(() -> {
            String gaid = "";
            try {
                AdvertisingIdClient.Info advertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);
                gaid = advertisingIdInfo.getId();
                if (listener != null) {
                    final String finalGaid = gaid;
                    CommonUtils.runOnMainThread(context, () -> listener.onRet(finalGaid));
                }
            } catch (Exception e) {
                // Any failure, including the service being unavailable, is reported as an empty
                // string, so the listener still gets an answer that IdProvider will not persist.
                e.printStackTrace();
                if (listener != null) {
                    CommonUtils.runOnMainThread(context, () -> listener.onRet(""));
                }
            }
        });
    }
}
