/*
 * Starts external payment apps from URIs. launchAlipay hands the URI to one of two fixed packages,
 * and launchOspPay takes the target package from the URI authority and an encoded path from its
 * "path" parameter. Errors go to the listener's onPayFailed instead of being thrown, and
 * getOrderNum applies the same decoding to an "orderNum" parameter.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.ralsatec.global.third.interfaces.OnPayListener;
import com.ralsatec.global.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 支付启动工具
 */
public class PayLauncher {
    // 启动第三方支付
    public static boolean launchAlipay(Activity action, Uri data, OnPayListener listener) {
        try {
            // The second package name is the default; the first one is preferred when it is
            // installed.
            String packageName = "com.eg.android.AlipayGphone";
            String mode = "";
            if (isPackageInstalled(action, "com.alipay.mobile.android")) {
                packageName = "com.alipay.mobile.android";
                mode = packageName;
            } else if (isPackageInstalled(action,"com.eg.android.AlipayGphone")) {
                mode = packageName;
            }
            // mode stays empty only if neither package is found.
            if(TextUtils.isEmpty(mode)){
                notifyPayFailed("launch error: alipay app not installed", listener);
                return false;
            }
             Intent intent = new Intent(Intent.ACTION_VIEW, data);
            // Setting the package means only the chosen app may handle the URI.
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // True means startActivity returned; false means the listener was already notified.
            action.startActivity(intent);
            return true;
        } catch (Throwable ex) {
            notifyPayFailed("launch error:" + ex.getMessage(), listener);
            ex.printStackTrace();
        }
        return false;
    }

    public static void launchOspPay(Activity action, Uri data, OnPayListener listener) {
        try {
            String path = "";
            // The URI authority serves as the package name of the app to target.
            String packageName = data.getAuthority();
            path = data.getQueryParameter("path");
            path = decodeUrlBase64(path);

            if(TextUtils.isEmpty(path)){
                notifyPayFailed("launch path is empty", listener);
                return;
            }
            Logger.d("hgsdk","launchOsp...path:" + path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(path));
            // If that package is not found, the intent goes out with no package, so any app that
            // handles the path's scheme may open it.
            if (isPackageInstalled(action,packageName)) {
                intent.setPackage(packageName);
            }
            // Request code 10003 marks this launch in the calling activity's onActivityResult.
            action.startActivityForResult(intent, 10003);
        } catch (Exception ex) {
            notifyPayFailed("launch error:" + ex.getMessage(), listener);
            ex.printStackTrace();
        }
    }

    /**
     * url解码
     */
    public static String decodeUrlBase64(String base64Str) {
        // Reverses three layers: URL-decode, Base64-decode as UTF-8, then URL-decode the result
        // again. Only an unsupported encoding returns ""; null input or invalid Base64 throws, and
        // the callers in this class catch that.
        try {
            String urlDecodeBase64 = URLDecoder.decode(base64Str, "UTF-8");
            byte[] decode = Base64.decode(urlDecodeBase64, Base64.NO_WRAP);
            String newBase64UrlStr = new String(decode, StandardCharsets.UTF_8);
            return URLDecoder.decode(newBase64UrlStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getOrderNum(String payUrl) {
        try {
            Uri uri = Uri.parse(payUrl);
            String orderNum = uri.getQueryParameter("orderNum");
            // A missing parameter gives null, which throws in decodeUrlBase64 and ends in "".
            orderNum = decodeUrlBase64(orderNum);
            if (TextUtils.isEmpty(orderNum)) {
                Logger.d("hgsdk","getOrderNum...orderNum is empty");
                return "";
            }
            Logger.d("hgsdk","getOrderNum...orderNum:" + orderNum);
            return orderNum;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns false when no activity resolves a bare ACTION_VIEW intent; otherwise it returns true
     * only if the package manager finds packageName.
     */
    public static boolean isPackageInstalled(Activity activity,String packageName) {

        PackageManager packageManager = activity.getApplicationContext().getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (intent.resolveActivity(packageManager) != null) {
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public static void notifyPayFailed(String msg,OnPayListener listener){
        // The first callback argument is always null here.
        if(listener != null) listener.onPayFailed(null, msg);
    }
}
