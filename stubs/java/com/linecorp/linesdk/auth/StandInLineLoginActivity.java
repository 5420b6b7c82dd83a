// Stand-in LINE login screen: it signs in the account that the setting (system property)
// standin.line.account names and finishes at once; with none set it finishes cancelled.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class StandInLineLoginActivity extends Activity {
    public static final String ACCOUNT_SETTING = "standin.line.account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_SETTING, "");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else if (TextUtils.isEmpty(getIntent().getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID))) {
            setResult(RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ERROR, "no channel id"));
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(LineLoginApi.EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                    .putExtra(LineLoginApi.EXTRA_USER_ID, "U" + Integer.toHexString(account.hashCode()))
                    .putExtra(LineLoginApi.EXTRA_NAME, account.split("@")[0]));
        }
        finish();
    }
}
