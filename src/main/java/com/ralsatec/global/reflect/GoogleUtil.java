/*
 * Shares one bridge between the SDK core and Google Play helper classes that are loaded by name at
 * runtime, so the core runs whether or not those classes are present. The reflective wrappers look
 * up the helper class on every call and invoke its static methods for ticket queries, SKU queries,
 * the age signal and the billing country. Server calls go through TrackDataBuilder and AccountApi:
 * receipt verification, fetching the goods list before the SKU query, and posting the age signal,
 * whose reply decides which tip dialog appears. Two static flags are shared: a cached Play
 * services availability result and a guard that allows one tip dialog at a time.
 */
package com.ralsatec.global.reflect;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.GoodsIdBean;
import com.ralsatec.global.bean.GpAgeSignalBean;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.domain.GooglePlayOrder;
import com.ralsatec.global.domain.GpGoodsPropResult;
import com.ralsatec.global.listener.IGoogleOrderListener;
import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.ResultCallback;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.BaseThird;
import com.ralsatec.global.ui.dialog.QueryTicketDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GoogleUtil {
    private static final String TAG = "hgsdk.GoogleUtil";

    /**
     * Resolves the Google third-party class by its fully qualified name. It returns null when the
     * class is absent (logged) or when loading fails any other way (silent), so callers must
     * null-check. The cast is unchecked, so a class that does not extend BaseThird would only fail
     * where it is used.
     */
    public static Class<? extends BaseThird> getThirdGoogle() {
        try {
            Logger.d(TAG, "getThirdGoogle");
            return (Class<? extends BaseThird>) Class.forName("com.ralsatec.global.third.google.ThirdGoogle");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdGoogle...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Looks up the helper class that every reflective call below targets; it is resolved again on
     * each call rather than cached.
     */
    public static Class<?> getThirdGoogleUtil() {
        try {
            Logger.d(TAG, "getThirdGoogleUtil");
            return Class.forName("com.ralsatec.global.third.google.ThirdGoogleUtil");
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "getThirdGoogleUtil...return null");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Forwards to the helper's queryTicket(Context) and does nothing when the helper class is
     * absent.
     */
    public static void queryTicket(Context context) {
        try {
            Logger.d(TAG, "queryTicket");
            Class<?> googleUtil = getThirdGoogleUtil();
            if (googleUtil != null) {
                Method method = googleUtil.getDeclaredMethod("queryTicket", Context.class);
                // invoke ignores its receiver for static methods, so passing the Class object
                // works only if the target is static; an instance target would throw
                // IllegalArgumentException, which falls into the Throwable catch.
                method.invoke(googleUtil, context);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the dialog to the main thread with the status under "order_status" and an overlay
     * flag. The context must be an Activity, or the cast throws inside the posted task.
     */
    public static void showTicketResultDialog(final Context context, final int status) {
        Logger.d(TAG, "showTicketResultDialog");
        CommonUtils.runOnMainThread(context, () ->
                DialogStack.showDialogWithData((Activity) context, QueryTicketDialog.class,
                        DialogStack.createParams().add("key_overlay", true)
                                .add("order_status", status))
        );
    }

    /**
     * Posts the order data to the points-order endpoint. The listener gets "success" and the order
     * when the response code is 0, the server message and the order for any other code, and the
     * transport error with a null order on failure, so listeners must null-check the order.
     */
    public static void verifyGooglePointsReceipts(Context context, HashMap<String, Object> map, final IGoogleOrderListener resultListener) {
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.NOTIFY_POINTS_ORDER.getFullUrl(), map, new ResultCallback<GooglePlayOrder>() {
            @Override
            public void onSuccess(GooglePlayOrder orderInfo, boolean isFromCache) {
                Logger.d(TAG, "verifyGooglePointsReceipts...notifyOrder onSuccess code=" + orderInfo.getCode() + ", msg=" + orderInfo.getMsg());
                if (orderInfo.getCode() == 0) {
                    resultListener.onRet("success", orderInfo);
                    return;
                }
                resultListener.onRet(orderInfo.getMsg(), orderInfo);
            }

            @Override
            public void onFailure(int code, String err) {
                Logger.d(TAG, "verifyGooglePointsReceipts...notifyOrder onFailure code=" + code + ", err=" + err);
                resultListener.onRet(err, null);
            }

            @Override
            public GooglePlayOrder getResponseResultObject() {
                return new GooglePlayOrder();
            }
        });
    }

    /**
     * Keeps the same listener contract as verifyGooglePointsReceipts, but posts to the regular
     * order endpoint.
     */
    public static void verifyGoogleReceipts(Context context, HashMap<String, Object> map, final IGoogleOrderListener resultListener) {
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.NOTIFY_ORDER.getFullUrl(), map, new ResultCallback<GooglePlayOrder>() {
            @Override
            public void onSuccess(GooglePlayOrder orderInfo, boolean isFromCache) {
                Logger.d(TAG, "verifyGoogleReceipts...notifyOrder onSuccess code=" + orderInfo.getCode() + ", msg=" + orderInfo.getMsg());
                if (orderInfo.getCode() == 0) {
                    resultListener.onRet("success", orderInfo);
                    return;
                }
                resultListener.onRet(orderInfo.getMsg(), orderInfo);
            }

            @Override
            public void onFailure(int code, String err) {
                Logger.d(TAG, "handleConsumeSuccess...notifyOrder onFailure code=" + code + ", err=" + err);
                resultListener.onRet(err, null);
            }


            @Override
            public GooglePlayOrder getResponseResultObject() {
                return new GooglePlayOrder();
            }
        });
    }

    /**
     * Looks up SKUs in two steps: the prop ids are posted to the goods-list endpoint, and the
     * returned goods list goes to querySku, which asks the helper class for store details. The
     * listener hears from the helper on success, or directly through onFailed when the request
     * fails. Exceptions thrown while starting the request are only printed.
     */
    public static void getSkuDetailsList(Activity mContext, List<String> list, ISkuDetailsListener skuDetailsListener) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("propIds", list);
            TrackDataBuilder.track(mContext, UrlConfig.ApiEndpoint.PAY_GP_LIST.getFullUrl(), map, new ResultCallbackBase<GpGoodsPropResult>(GpGoodsPropResult.class) {
                @Override
                public void onSuccess(GpGoodsPropResult gpGoodsPropResult, boolean isFromCache) {
                    // A null listener is passed through unchanged here; only the failure path
                    // below checks for null.
                    GoogleUtil.querySku(mContext, gpGoodsPropResult.getGameGoogleGoodsList(), skuDetailsListener);
                }

                @Override
                public void onFailure(int code, String err) {
                    Intent intent = new Intent();
                    intent.putExtra("state", -2);
                    intent.putExtra("msg", err);
                    if (skuDetailsListener != null) {
                        // For example, code 500 with err "timeout" produces "getSkuDetailsList
                        // ERROR:500,timeout".
                        skuDetailsListener.onFailed("getSkuDetailsList ERROR:" + code + "," + err);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as a three-state cache: null means not yet known. volatile makes a value written inside
     * the lock visible to readers on the unlocked fast path.
     */
    private static volatile Boolean isGpValid;

    /**
     * Uses double-checked locking so that a completed availability check is stored for the rest of
     * the process. A true or false result is kept for good, while an exception leaves the cache
     * null, so the next call checks again.
     */
    public static boolean isGooglePlayValid(Context context) {
        if (isGpValid == null) {
            synchronized (GoogleUtil.class) {
                if (isGpValid == null) {
                    try {
                        int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
                        // Any status other than SUCCESS, such as services missing, disabled or
                        // needing an update, counts as invalid.
                        if (status != ConnectionResult.SUCCESS) {
                            Logger.w(TAG, "googlePlay invalid: status=" + status);
                            isGpValid = false;
                        } else {
                            isGpValid = true;
                        }
                    } catch (Exception e) {
                        Logger.w(TAG, "googlePlay invalid: " + e.getMessage());
                    }
                }
            }
        }
        // still null when the availability check threw; treat as invalid
        return Boolean.TRUE.equals(isGpValid);
    }

    /**
     * Forwards to the helper's startQueryTimer(Context). A missing helper class is a silent no-op,
     * and every other failure is only printed.
     */
    public static void startQueryTimer(Context context) {
        try {
            Logger.d(TAG, "startQueryTimer");
            Class<?> googleUtil = getThirdGoogleUtil();
            if (googleUtil != null) {
                Method method = googleUtil.getDeclaredMethod("startQueryTimer", Context.class);
                method.invoke(googleUtil, context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts as the second step of getSkuDetailsList: it forwards the server's GoodsIdBean list, not
     * raw id strings, to the helper's querySku.
     */
    private static void querySku(Activity context, List<GoodsIdBean> prop, ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "querySku");
            Class<?> hmsUtilClz = getThirdGoogleUtil();
            if (hmsUtilClz != null) {
                Method method = hmsUtilClz.getDeclaredMethod("querySku", Activity.class, List.class, ISkuDetailsListener.class);
                method.invoke(hmsUtilClz, context, prop, skuDetailsListener);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getSkuDetailsList, this skips the server round trip and hands the given id strings
     * straight to the helper's queryChannelSku. If the lookup or the call fails, the listener is
     * never called.
     */
    public static void queryChannelSku(Activity context, List<String> prop, ISkuDetailsListener skuDetailsListener) {
        try {
            Logger.d(TAG, "queryChannelSku");
            Class<?> hmsUtilClz = getThirdGoogleUtil();
            if (hmsUtilClz != null) {
                Method method = hmsUtilClz.getDeclaredMethod("queryChannelSku", Activity.class, List.class, ISkuDetailsListener.class);
                method.invoke(hmsUtilClz, context, prop, skuDetailsListener);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the helper's userBillingCountryCode field. It returns "" when the class is absent, the
     * field is null, or the lookup, access or String cast fails, so callers never get null.
     */
    public static String getUserBillingCountryCode() {
        try {
            Logger.d(TAG, "getUserBillingCountryCode");
            Class<?> hmsUtilClz = getThirdGoogleUtil();
            if (hmsUtilClz == null) {
                return "";
            }
            Field field = hmsUtilClz.getDeclaredField("userBillingCountryCode");
            // get(null) reads a static field; an instance field would throw here and land in the
            // catch.
            Object obj = field.get(null);
            if (obj == null) {
                return "";
            } else {
                return (String) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts the helper's ageSignal flow and routes its result Intent to handleAgeSignalResult. A
     * missing class or method, or any exception from the call, is swallowed without logging.
     */
    public static void startGoogleAgeSignal(final Context context) {
        Class<?> googleUtilClz = GoogleUtil.getThirdGoogleUtil();
        if (googleUtilClz != null) {
            try {
                Method method = googleUtilClz.getDeclaredMethod("ageSignal", Context.class, OnResultListener.class);
                method.invoke(googleUtilClz, context, new OnResultListener() {
                    @Override
                    public void onResult(Intent data) {
                        handleAgeSignalResult(context, data);
                    }
                });
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Is set while a tip dialog from handleServerResult is showing, so repeated age-signal replies
     * do not stack dialogs; pressing a dialog button clears it.
     */
    private static final AtomicBoolean isTipVisible = new AtomicBoolean(false);

    /**
     * Copies five string extras from the helper's result into a JSON object and posts it to the
     * age-verification API. On success, the server's stat, message and link decide what
     * handleServerResult shows; failures are only logged.
     */
    private static void handleAgeSignalResult(Context context, Intent data) {
        Logger.d("Google ageSignal callback ...");
        try {
            JSONObject signal = new JSONObject();
            // org.json removes a key when its value is null, so an absent extra is left out of the
            // request rather than sent as null.
            signal.put("ageLower", data.getStringExtra("ageLower"));
            signal.put("ageUpper", data.getStringExtra("ageUpper"));
            signal.put("installId", data.getStringExtra("installId"));
            signal.put("userStatus", data.getStringExtra("userStatus"));
            signal.put("mostRecentApprovalDate", data.getStringExtra("mostRecentApprovalDate"));
            // 向服务器发请求
            AccountApi.getInstance().verifyUsaAge(context, signal, new ResultCallbackBase<GpAgeSignalBean>(GpAgeSignalBean.class) {
                @Override
                public void onFailure(int code, String err) {
                    Logger.d("Google ageSignal callback onFailure:" + code + ";err:" + err);
                }

                @Override
                public void onSuccess(GpAgeSignalBean ageSignalBean, boolean isFromCache) {
                    Logger.d("Google ageSignal callback onSuccess." + ageSignalBean);
                    handleServerResult(context, ageSignalBean.getStat(), ageSignalBean.getTipMessage(), ageSignalBean.getLink());
                }
            });
        } catch (Throwable err) {
        }
    }

    /**
     * Shows nothing for stat 0. Any other stat shows a tip with a confirm button: for stat 1 that
     * button ends the app, stat 3 adds a help button that opens the link, and other non-zero
     * values only dismiss.
     */
    private static void handleServerResult(final Context mContext, final int stat, String tipMessage, String link) {
        if (stat == 0) {
            return;
        }
        // Skips the call while a tip is already up, so only the first of several replies produces
        // a dialog.
        if (isTipVisible.get()) {
            Log.d("hgsdk", "do not repeat show dialog ...");
            return;
        }
        final ProtocolTipDialog dialog = new ProtocolTipDialog(mContext).setTitleText("").centerContent().setContent(tipMessage);
        dialog.setConfirmButton(mContext.getString(R.string.hg_sdk_got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isTipVisible.set(false);
                // For stat 1, confirming finishes the Activity (when the context is one) and kills
                // the process, so the dismiss below is not reached in that case.
                if (stat == 1) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                }
                dialog.dismiss();
            }
        });
        if (stat == 3) {
            dialog.setCancelButton(mContext.getString(R.string.hg_sdk_account_center_help), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isTipVisible.set(false);
                            // A null or malformed link, or no app able to open it, makes parse or
                            // startActivity throw; that is caught and printed after the dialog is
                            // already gone.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is
                                // started from a non-Activity context; without it, startActivity
                                // throws.
                                if (!(mContext instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
        dialog.show();
        // Marks the tip as visible only after show() returns; a button press resets it.
        isTipVisible.set(true);
    }


}
