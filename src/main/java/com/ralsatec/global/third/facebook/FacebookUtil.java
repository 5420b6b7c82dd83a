/*
 * Wraps the Facebook SDK for sharing links, photos and videos, and for the login a share may need
 * first; plain text goes through ShareUtils to the Facebook app instead. SDK setup is lazy: every
 * share that builds its callback through callback() first runs checkInit. checkInit sets the SDK
 * up once from the FB_APP_ID and FB_CLIENT_TOKEN entries of Global's third-party config and
 * creates the shared callbackManager. Dialog and login results come back through that manager, so
 * the host activity must forward onActivityResult, onPause and onResume to the methods of the same
 * name. The static fbShareStatusBean is shared by all share calls and gates whether an SDK result
 * reaches the listener.
 */
package com.ralsatec.global.third.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.ralsatec.global.FBShareListener;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.bean.ShareStatusBean;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.cache.ShareUtils;

import java.util.ArrayList;

public class FacebookUtil {
    static final boolean ENABLED = true;

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Set only after a successful SDK setup, so a call made while the config keys are missing is
     * tried again on the next checkInit.
     */
    private static boolean isInit = false;

    public static boolean isEnabled() {
        // Checks only that both keys are present in Global's third-party config; an empty string
        // still counts as configured.
        return Global.getInstance().getThirdConfig().get("FB_APP_ID") != null && Global.getInstance().getThirdConfig().get("FB_CLIENT_TOKEN") != null;
    }

    private static void checkInit(Context context) {
        if (isInit) return;
        init(context, null);
    }

    /**
     * A single manager shared by every ShareDialog and LoginManager registration here. It stays
     * null until init completes, and onActivityResult relies on it to deliver results.
     */
    private static CallbackManager callbackManager;

    /**
     * Calls checkInit before returning, so callbackManager exists by the time the caller registers
     * this callback with it.
     */
    private static FacebookCallback<Sharer.Result> callback(Context context, final FBShareListener listener) {
        checkInit(context);
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.d("facebook linkShare success:" + result.toString());
                // A result reaches the listener only when the status bean does not intercept it;
                // in that case signalCallback runs before the listener.
                if (!fbShareStatusBean.interceptOriginCallback()) {
                    fbShareStatusBean.signalCallback();
                    if (null != listener) {
                        listener.onShareCallBack(true);
                    }
                }
            }

            @Override
            public void onError(FacebookException e) {
                Logger.d("facebook linkShare error:" + e.toString());
                if (!fbShareStatusBean.interceptOriginCallback()) {
                    fbShareStatusBean.signalCallback();
                    // Errors and cancellations are both reported to the listener as false.
                    if (null != listener) {
                        listener.onShareCallBack(false);
                    }
                }
            }

            @Override
            public void onCancel() {
                Logger.d("facebook linkShare cancel");
                if (!fbShareStatusBean.interceptOriginCallback()) {
                    fbShareStatusBean.signalCallback();
                    if (null != listener) {
                        listener.onShareCallBack(false);
                    }
                }
            }
        };
    }

    private static void init(Context context, Bundle savedInstanceState) {
        if (!isInit) {
            String fbAppId = (String) Global.getInstance().getThirdConfig().get("FB_APP_ID");
            String fbClientToken = (String) Global.getInstance().getThirdConfig().get("FB_CLIENT_TOKEN");
            // isEnabled repeats the null checks. If either key is missing, the method logs which
            // one, with the token masked, and returns before isInit or callbackManager is set.
            if (!isEnabled() || fbAppId == null || fbClientToken == null) {
                Logger.d("未配置[FB_APP_ID]或[FB_CLIENT_TOKEN]");
                Logger.d("Facebook fbAppId: " + fbAppId + ", fbClientToken: " + (fbClientToken == null ? "null" : "***"));
                return;
            }
            FacebookSdk.setApplicationId(fbAppId);
            FacebookSdk.setClientToken(fbClientToken);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
            Logger.d("appId :" + FacebookSdk.getApplicationId() );
            // Clears any Facebook login left from an earlier session right after setup.
            LoginManager.getInstance().logOut();

            isInit = true;
        }

        // Outside the isInit block, so a later call still creates the manager if it is missing.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
    }


    /**
     * Shared by every share call, so overlapping shares use the same status; onPause and onResume
     * feed it the host activity's lifecycle.
     */
    public static ShareStatusBean fbShareStatusBean = new ShareStatusBean();


    public static void onPause() {
        Logger.d("FacebookUtil onPause .." );
        fbShareStatusBean.onPause();
    }

    public static void onResume() {
        Logger.d("FacebookUtil onResume .." );
        fbShareStatusBean.onResume();
    }

    /**
     * 分享文本
     */
    public static void shareText(Activity activity, ShareInfo shareInfo, final OnResultListener callback){
        // Follows the same flow as the Discord helper: install check, then rejection when title,
        // text and url are all empty, with code -2 on either failure.
        if (!checkAppInstalled(activity,FACEBOOK_PACKAGE)) {
            Logger.d("FacebookUtil facebook app not install");
            callback.onResult(Global.getInstance().buildShareRetParams(-2,"facebook app not installed"));
            return;
        }
        if (TextUtils.isEmpty(shareInfo.getTitle()) && TextUtils.isEmpty(shareInfo.getText()) && TextUtils.isEmpty(shareInfo.getUrl())) {
            Logger.d("share content :title text  url all empty");
            callback.onResult(Global.getInstance().buildShareRetParams(-2,"share content is empty"));
            return;
        }
        Logger.d("start facebook share ...");
        // Sends only the first non-empty of url, text and title, and stores the listener in Global
        // only after the share starts.
        if (!TextUtils.isEmpty(shareInfo.getUrl())) {
            ShareUtils.shareText(activity, shareInfo.getUrl(), new String[]{FACEBOOK_PACKAGE});
        } else if (!TextUtils.isEmpty(shareInfo.getText())) {
            ShareUtils.shareText(activity, shareInfo.getText(), new String[]{FACEBOOK_PACKAGE});
        } else {
            ShareUtils.shareText(activity, shareInfo.getTitle(), new String[]{FACEBOOK_PACKAGE});
        }
        Global.getInstance().setShareCallback(callback);

    }



    /**
     * 分享链接
     */
    public static void openFBShareLink(final Activity activity, final String contentUrl, final String contentTitle, String imageUrl, String contentDescription, final FBShareListener listener) {
        Logger.d("openFBShareLink contentUrl:" +contentUrl+ " contentTitle:" +contentTitle+" imageUrl:" + imageUrl +" contentDescription:" +contentDescription);
        // Starts the status bean before the dialog opens. The notifier it may invoke reports
        // success to the listener, and its log text marks that as the timeout path.
        fbShareStatusBean.start(new ShareStatusBean.INotify() {
            @Override
            public void send() {
                if (listener != null) {
                    Logger.d("超时 直接回调成功!");
                    listener.onShareCallBack(true);
                }
            }
        });
        // Built before registering because callback() runs checkInit, which creates
        // callbackManager.
        FacebookCallback<Sharer.Result> callback = callback(activity, listener);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build();

        // The dialog path delivers its result through callbackManager and so depends on
        // onActivityResult. The ShareApi fallback shares without a dialog and calls the callback
        // itself.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, callback);
            shareDialog.show(content);
        } else {
            ShareApi.share(content, callback);
        }
        // Set after the share has been dispatched, marking on the bean that a share method ran.
        fbShareStatusBean.callShareMethod = true;
    }

    /**
     * 分享图片
     * @param picture
     */
    public static void openFBSharePhoto(final Activity activity, final Bitmap picture, final FBShareListener listener) {
        Logger.d("openFBSharePhoto");
        fbShareStatusBean.start(new ShareStatusBean.INotify() {
            @Override
            public void send() {
                if (listener != null) {
                    Logger.d("超时 回调成功!");
                    listener.onShareCallBack(true);
                }
            }
        });
        final FacebookCallback facebookCallback = callback(activity, listener);

        // Wrapped in a Runnable so it can run either at once or after a login in
        // checkShareNeedLogin. canShow is checked again inside because after login the dialog may
        // still be unavailable, and then ShareApi is used.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(picture)
                        .build();

                final ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog
                        .registerCallback(callbackManager, facebookCallback);
                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();

                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    shareDialog.show(sharePhotoContent);
                } else {
                    ShareApi.share(sharePhotoContent, facebookCallback);
                }
            }
        };

        // When the dialog can show, no login is needed and the share runs at once.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            Logger.d("openFBSharePhoto...canShow SharePhotoContent");
            runnable.run();
        } else {
            Logger.d("openFBSharePhoto...can'tShow SharePhotoContent..checkShareNeedLogin");
            checkShareNeedLogin(activity, runnable, listener);
        }
        fbShareStatusBean.callShareMethod = true;
    }

    /**
     * Runs action at once when an access token exists. Otherwise it registers a login callback on
     * callbackManager, starts a publish-permission login, and runs action only after that login
     * succeeds.
     */
    private static void checkShareNeedLogin(Activity activity, final Runnable action, final FBShareListener listener) {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    action.run();
                }

                @Override
                public void onCancel() {
                    // Login cancel and error report false to the listener directly, without
                    // consulting interceptOriginCallback as the share callbacks do.
                    fbShareStatusBean.signalCallback();
                    if (null != listener) {
                        listener.onShareCallBack(false);
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    fbShareStatusBean.signalCallback();
                    if (null != listener) {
                        listener.onShareCallBack(false);
                    }
                }
            });
            // The login result arrives through onActivityResult and callbackManager, which fire
            // the callback registered above.
            loginManager.logInWithPublishPermissions(activity, new ArrayList<String>());
        } else {
            action.run();
        }
    }

    /**
     * 分享视频
     * @param videoFileUri
     */
    public static void openFBShareVideo(final Activity activity, final Uri videoFileUri, final FBShareListener listener) {
        // Follows the same flow as the photo share, but without starting the status bean or
        // setting callShareMethod.
        final FacebookCallback facebookCallback = callback(activity, listener);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ShareVideo shareVideo = new ShareVideo.Builder()
                        .setLocalUrl(videoFileUri)
                        .build();

                ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                        .setVideo(shareVideo)
                        .build();

                if (ShareDialog.canShow(ShareVideoContent.class)) {
                    final ShareDialog shareDialog = new ShareDialog(activity);
                    shareDialog.registerCallback(callbackManager, facebookCallback);
                    shareDialog.show(shareVideoContent);
                } else {
                    ShareApi.share(shareVideoContent, facebookCallback);
                }
            }
        };

        if (ShareDialog.canShow(ShareVideoContent.class)) {
            runnable.run();
        } else {
            checkShareNeedLogin(activity, runnable, listener);
        }
    }

    /**
     * Must be called from the host activity's onActivityResult so that dialog and login results
     * reach their callbacks. If callbackManager was never created, the resulting exception is
     * caught and printed here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Logger.d("FacebookUtil onActivityResult ." );
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检测App是否安装
     *
     * @param packageName 包名
     * @return 已安装返回true
     */
    private static boolean checkAppInstalled(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName)) { return false; }
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // Same check as in the Discord helper: flags 0, and a NameNotFoundException for a
            // missing package leads to false.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (null != packageInfo) { return true; }
        } catch (PackageManager.NameNotFoundException ignore) {}
        return false;
    }
}
