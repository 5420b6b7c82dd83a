/*
 * Bridges the SDK to an optional Facebook module that is reached only through reflection, so this
 * class runs whether or not that module is packaged. Each helper looks the module class up by
 * name, finds a static method by its exact signature and invokes it, catching failures. The share
 * helpers turn a missing module or a reflection failure into a negative result on the caller's
 * listener. share dispatches on the ShareInfo type to the link, image or text path, and the link
 * and image paths map the module's boolean callback to codes 0 and -2.
 */
package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralsatec.global.FBShareListener;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FBUtil {
    private static final String TAG = "hgsdk.FBUtil";
    /**
     * Returns null rather than throwing when the class is absent or cannot be loaded, so callers
     * must null-check; the lookup is repeated on every call and nothing is cached.
     */
    public static Class<?> getFacebookUtil() {
        try {
            Logger.d(TAG, "getFacebookUtil");
            return Class.forName("com.ralsatec.global.third.facebook.FacebookUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getFacebookUtil...return null");
        } catch (Throwable e) {

        }

        return null;
    }

    /**
     * The cast is unchecked, so a class of that name that does not extend BaseThird is not
     * detected here; absence yields null.
     */
    public static Class<? extends BaseThird> getThirdFB() {
        try {
            Logger.d(TAG, "getThirdFB");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.facebook.ThirdFB");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdFB...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    public static void onPause() {
        Class facebookUtil = getFacebookUtil();
        if (facebookUtil != null) {
            try {
                // An empty parameter array matches only a no-argument method, and invoking with a
                // null receiver requires it to be static; any failure, including one thrown inside
                // the target, is dropped without logging.
                Method declaredMethod = facebookUtil.getDeclaredMethod("onPause", new Class[0]);
                declaredMethod.invoke(null);
            } catch (Exception e) {
            }
        }
    }

    public static void onResume() {
        Class facebookUtil = getFacebookUtil();
        if (facebookUtil != null) {
            try {
                Method declaredMethod = facebookUtil.getDeclaredMethod("onResume", new Class[0]);
                declaredMethod.invoke(null);
            } catch (Exception e) {
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try {
            Class facebookUtil = getFacebookUtil();
            if (facebookUtil != null) {
                // Integer.TYPE selects primitive int parameters, so the target must declare
                // onActivityResult(int, int, Intent); passing the class as receiver has no effect
                // for a static method.
                Method declaredMethod = facebookUtil.getDeclaredMethod("onActivityResult", new Class[]{Integer.TYPE, Integer.TYPE, Intent.class});
                declaredMethod.invoke(facebookUtil, new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data});
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
    }

    public static void openFBShareLink(final Activity activity, final String title, final String content, final String shareUrl, final String imgUrl, final FBShareListener shareListener) {
        try {
            Class facebookUtil = getFacebookUtil();
            if (facebookUtil != null) {
                Method declaredMethod = facebookUtil.getDeclaredMethod("openFBShareLink", new Class[]{Activity.class, String.class, String.class, String.class, String.class, FBShareListener.class});
                // The target receives its arguments as activity, shareUrl, title, imgUrl, content,
                // listener, an order different from this method's own parameters, so both
                // signatures must be changed together.
                declaredMethod.invoke(facebookUtil, new Object[]{activity, shareUrl, title, imgUrl, content, shareListener});
                return;
            }
            // Module absent: report failure at once so the caller is not left waiting for a
            // callback.
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reflection errors, and exceptions thrown by the target itself (wrapped as
            // InvocationTargetException), also end in a false callback.
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        }
    }

    public static void openFBSharePhoto(final Activity activity, final Bitmap bitmap, final FBShareListener shareListener) {
        try {
            Class facebookUtil = getFacebookUtil();
            if (facebookUtil != null) {
                Method declaredMethod = facebookUtil.getDeclaredMethod("openFBSharePhoto", new Class[]{Activity.class, Bitmap.class, FBShareListener.class});
                declaredMethod.invoke(facebookUtil, new Object[]{activity, bitmap, shareListener});
                return;
            }
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        }
    }

    public static void openFBShareVideo(final Activity activity, final Uri videoAssetUri, final FBShareListener shareListener) {
        try {
            Class facebookUtil = getFacebookUtil();
            if (facebookUtil != null) {
                Method declaredMethod = facebookUtil.getDeclaredMethod("openFBShareVideo", new Class[]{Activity.class, Uri.class, FBShareListener.class});
                declaredMethod.invoke(facebookUtil, new Object[]{activity, videoAssetUri, shareListener});
                return;
            }
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (shareListener != null) {
                shareListener.onShareCallBack(false);
            }
        }
    }

    public static void share(final Activity activity, ShareInfo shareInfo, final OnResultListener shareListener) {
        Class facebookUtil = getFacebookUtil();
        // shareListener is dereferenced without a null check, so callers must pass one; because
        // the module check comes first, a missing module answers "not support!" whatever the share
        // type.
        if (facebookUtil == null) {
            shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "not support!"));
            return;
        }

        // Type 1 is a link, 2 an image and 3 text; any other value is answered with -2 and "not
        // support share type!".
        int type = shareInfo.getType();
        switch (type) {
            case 1:
                shareLink(activity, shareInfo, shareListener);
                return;
            case 2:
                shareImage(activity, shareInfo, shareListener);
                return;
            case 3:
                // Only the text path receives the already resolved class; the link and image paths
                // look it up again inside openFBShareLink and openFBSharePhoto.
                shareText(activity, facebookUtil, shareInfo, shareListener);
                return;
            default:
                shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "not support share type!"));
                return;
        }
    }

    private static void shareLink(final Activity activity, ShareInfo shareInfo, final OnResultListener shareListener) {
        try {
            // openFBShareLink reports its own failures through the wrapper listener, so this catch
            // mainly sees errors raised while reading shareInfo, such as a null shareInfo.
            openFBShareLink(activity, shareInfo.getTitle(), shareInfo.getText(), shareInfo.getUrl(), shareInfo.getImagePath(), new FBShareListener() {
                public void onShareCallBack(boolean isSuccess) {
                    // Maps the module's boolean to the SDK result: true gives 0 and false gives
                    // -2, both with an empty message.
                    shareListener.onResult(Global.getInstance().buildShareRetParams(isSuccess ? 0 : -2, ""));
                }
            });
        } catch (Exception e) {
            Logger.d("FBUtil shareLink invoke exception:" + e.getMessage());
            shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "open facebook error"));
        }
    }

    private static void shareImage(final Activity activity, ShareInfo shareInfo, final OnResultListener shareListener) {
        try {
            Bitmap bitmap = shareInfo.getBitmap();
            // A missing bitmap is rejected before the module is called, giving -2 with "image is
            // empty".
            if (bitmap == null) {
                shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "image is empty"));
                return;
            }
            openFBSharePhoto(activity, bitmap, new FBShareListener() {
                public void onShareCallBack(boolean isSuccess) {
                    Logger.d("收到 图片分享的回调");
                    shareListener.onResult(Global.getInstance().buildShareRetParams(isSuccess ? 0 : -2, ""));
                }
            });
        } catch (Exception e) {
            Logger.d("FBUtil shareImage invoke exception:" + e.getMessage());
            shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "open facebook error"));
        }
    }

    private static void shareText(Activity activity, Class<?> clazz, ShareInfo shareInfo, OnResultListener shareListener) {
        try {
            Method declaredMethod1 = clazz.getDeclaredMethod("shareText", new Class[]{Activity.class, ShareInfo.class, OnResultListener.class});
            // Unlike link and image, the text path hands the original ShareInfo and listener
            // straight to the module, so the result delivered there is produced by the module
            // rather than mapped here.
            declaredMethod1.invoke(null, new Object[]{activity, shareInfo, shareListener});
        } catch (Exception e) {
            Logger.d("FBUtil shareLink invoke exception:" + e.getMessage());
            shareListener.onResult(Global.getInstance().buildShareRetParams(-2, "open facebook error"));
        }
    }
}
