// Stand-in for the LINE SDK (com.linecorp.linesdk): only the members this SDK calls. Login signs in the account that the setting (system property) standin.line.account names and reports a cancel when none is set.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginApi {
    static final String EXTRA_CHANNEL_ID = "line.channel_id";
    static final String EXTRA_TOKEN = "line.token";
    static final String EXTRA_USER_ID = "line.user_id";
    static final String EXTRA_NAME = "line.display_name";
    static final String EXTRA_ERROR = "line.error";

    private LineLoginApi() {
    }

    /** The intent of the stand-in login screen, which answers at once (see StandInLineLoginActivity). */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(context, StandInLineLoginActivity.class).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, new LineApiError("canceled"));
        }
        if (data.hasExtra(EXTRA_ERROR)) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, new LineApiError(data.getStringExtra(EXTRA_ERROR)));
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineCredential(new LineAccessToken(data.getStringExtra(EXTRA_TOKEN))),
                new LineProfile(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_NAME)), null);
    }
}
