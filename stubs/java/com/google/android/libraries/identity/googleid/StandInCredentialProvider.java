// Stand-in Google account provider for the real androidx.credentials CredentialManager (named in the
// manifest under androidx.credentials.CREDENTIAL_PROVIDER_KEY). It signs in the account that the
// setting (system property) standin.google.account names, e.g. "ann@example.com", and reports a
// cancel when none is set. The ID token is an unsigned JWT carrying the account, audience and nonce.
package com.google.android.libraries.identity.googleid;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class StandInCredentialProvider implements CredentialProvider {
    public static final String ACCOUNT_SETTING = "standin.google.account";

    public StandInCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Bundle option = null;
        // If several options ask for a Google ID token, the request data of the last one is used.
        for (CredentialOption o : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType())) {
                option = o.getRequestData();
            }
        }
        String account = System.getProperty(ACCOUNT_SETTING, "");
        // The cancellation signal and context are never read, so cancelling a request does not
        // stop it here.
        if (option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google option asked")));
        } else if (account.isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("no account chosen")));
        } else {
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.KEY_ID, account);
            data.putString(GoogleIdTokenCredential.KEY_DISPLAY_NAME, account.split("@")[0]);
            data.putString(GoogleIdTokenCredential.KEY_ID_TOKEN, idToken(account, option));
            executor.execute(() -> callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(data))));
        }
    }

    private static String idToken(String account, Bundle option) {
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "stand-in")
                    .put("aud", option.getString(GoogleIdTokenCredential.KEY_SERVER_CLIENT_ID, ""))
                    .put("sub", Integer.toHexString(account.hashCode()))
                    .put("email", account)
                    .put("nonce", option.getString(GoogleIdTokenCredential.KEY_NONCE, ""));
            return part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("stand-in signs in only")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Clearing reports success, but nothing is kept between calls, so the next get signs in
        // whatever account the setting names then.
        executor.execute(() -> callback.onResult(null));
    }
}
