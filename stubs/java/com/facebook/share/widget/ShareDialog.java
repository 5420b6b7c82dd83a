// Stand-in for the Facebook SDK (com.facebook): only the members this SDK calls. Login signs in the account that the setting (system property) standin.facebook.account names and reports a cancel when none is set; the share dialog shares a link as that account and reports an error when none is set.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

/**
 * A link can always be shared (as Facebook's web dialog does); other content needs the Facebook
 * app, which is not here. The link is shared by the account that standin.facebook.account names.
 */
public class ShareDialog {
    private static long posts;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        if (callback == null) {
            return;
        }
        String account = System.getProperty(LoginManager.ACCOUNT_SETTING, "");
        if (!(content instanceof ShareLinkContent) || account.isEmpty()) {
            callback.onError(new FacebookException(account.isEmpty() ? "no Facebook account signed in (stand-in)"
                    : "only links can be shared without the Facebook app (stand-in)"));
            return;
        }
        String postId = (account.hashCode() & 0xffffffffL) + "_" + (++posts);
        System.out.println("[facebook] " + account + " shares " + ((ShareLinkContent) content).getContentUrl() + " as post " + postId);
        callback.onSuccess(new Sharer.Result(postId));
    }
}
