/*
 * Forwards intents to the RuStore billing client so RuStore can deliver purchase results back into
 * the app, and logs each lifecycle callback. The client is fetched once from ThirdRuStoreUtil at
 * construction. The intent that launched the activity is handed over in onCreate, and any later
 * intent is handed over in onNewIntent.
 */
package com.ralsatec.global.third.rustore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralsatec.global.utils.Logger;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;

public class RuStoreBillingActivity extends Activity {
    /**
     * Fetched once when the activity object is built and may be null, so each use below checks it
     * first.
     */
    private final RuStoreBillingClient billingClient;
    public RuStoreBillingActivity(){
        billingClient = ThirdRuStoreUtil.getRuStoreBillingClient(RuStoreBillingActivity.this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("RuStoreBillingActivity", "onActivityResult: " + requestCode + " " + resultCode + " "+ String.valueOf(data));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("RuStoreBillingActivity", "onCreate");
        // Only on a fresh launch: after recreation savedInstanceState is non-null, and the
        // launching intent, which was already handed over the first time, is not passed again.
        if (savedInstanceState == null) {
            if (billingClient != null) {
                billingClient.onNewIntent(getIntent());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("RuStoreBillingActivity", "onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("RuStoreBillingActivity", "onNewIntent");
        // Intents delivered to this running instance go to the same client, so results that arrive
        // after launch also reach billing.
        if (billingClient != null) {
            billingClient.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("RuStoreBillingActivity", "onPause");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.d("RuStoreBillingActivity", "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("RuStoreBillingActivity", "onResume");
    }
}
