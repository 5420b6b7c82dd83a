// Stand-in for Google sign-in (googleid) on top of the real androidx.credentials: only the members this SDK calls.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    static final String KEY_SERVER_CLIENT_ID = "server_client_id";
    static final String KEY_NONCE = "nonce";
    static final String KEY_FILTER_AUTHORIZED = "filter_by_authorized_accounts";
    static final String KEY_ID = "id";
    static final String KEY_ID_TOKEN = "id_token";
    static final String KEY_DISPLAY_NAME = "display_name";

    GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /**
     * Only a null bundle or a missing id_token string is refused, with IllegalArgumentException,
     * whereas the real method reports a failure to parse as GoogleIdTokenParsingException.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || data.getString(KEY_ID_TOKEN) == null) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() {
        return getData().getString(KEY_ID_TOKEN);
    }

    public String getDisplayName() {
        return getData().getString(KEY_DISPLAY_NAME);
    }

    public String getId() {
        return getData().getString(KEY_ID);
    }
}
