// Stand-in for the Facebook SDK (com.facebook): only the members this SDK calls. Login signs in the account that the setting (system property) standin.facebook.account names and reports a cancel when none is set; sharing is unavailable.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    private ShareApi() {
    }

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        if (callback != null) {
            callback.onError(new FacebookException("sharing unavailable: no Facebook app or graph access (stand-in)"));
        }
    }
}
