/*
 * Fetches the App Set ID through the Google Play services AppSet client and hands it to the
 * listener. IdProvider calls this only after its memory and preference caches come up empty.
 */
package com.ralsatec.global.deviceid;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralsatec.global.listener.IResultListener;

public class AppSetIdProvider extends IdProvider {

    @Override
    public void fetchAsync(Context context, IResultListener listener) {

        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo>                  task = client.getAppSetIdInfo();
        task.addOnSuccessListener(
                new OnSuccessListener<AppSetIdInfo>() {
                    @Override
                    public void onSuccess(AppSetIdInfo info) {
                        String id = info.getId();
                        info.getScope();
                            listener.onRet(id);
                    }
                });
        // Failure and cancellation both report an empty string, and the caching caller does not
        // write an empty string to preferences.
        task.addOnFailureListener(e -> listener.onRet(""));
        task.addOnCanceledListener(() -> listener.onRet(""));
    }
}
