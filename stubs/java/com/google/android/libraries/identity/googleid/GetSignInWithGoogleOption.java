// Stand-in for Google sign-in (googleid) on top of the real androidx.credentials: only the members this SDK calls.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

public final class GetSignInWithGoogleOption extends GetCustomCredentialOption {

    GetSignInWithGoogleOption(Bundle data) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data, data, false);
    }

    public static final class Builder {
        private final Bundle data = new Bundle();

        /**
         * A null or empty server client id is stored as given; the real option refuses an empty
         * one.
         */
        public Builder(String serverClientId) {
            data.putString(GoogleIdTokenCredential.KEY_SERVER_CLIENT_ID, serverClientId);
        }

        public Builder setNonce(String nonce) {
            data.putString(GoogleIdTokenCredential.KEY_NONCE, nonce);
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(data);
        }
    }
}
