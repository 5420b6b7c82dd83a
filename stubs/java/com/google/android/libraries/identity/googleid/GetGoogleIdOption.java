// Stand-in for Google sign-in (googleid) on top of the real androidx.credentials: only the members this SDK calls.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

public final class GetGoogleIdOption extends GetCustomCredentialOption {

    GetGoogleIdOption(Bundle data) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data, data, false);
    }

    public static final class Builder {
        private final Bundle data = new Bundle();

        public Builder setServerClientId(String serverClientId) {
            data.putString(GoogleIdTokenCredential.KEY_SERVER_CLIENT_ID, serverClientId);
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            data.putBoolean(GoogleIdTokenCredential.KEY_FILTER_AUTHORIZED, filter);
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            data.putBoolean("auto_select", autoSelect);
            return this;
        }

        public Builder setNonce(String nonce) {
            data.putString(GoogleIdTokenCredential.KEY_NONCE, nonce);
            return this;
        }

        /**
         * build() accepts a missing or empty server client id, while the real option refuses an
         * empty one when it is built.
         */
        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(data);
        }
    }
}
