package com.ralsatec.global.utils;

import android.app.Activity;

import com.ralsatec.global.OnResultListener;

/** Login state shared across the login pages, and the key of the encrypted account cache. */
public final class ConstantUtils {
    /** AES key (16 bytes) of the account history cache. */
    public static final String AES_ENC_KEY = "hgsdkAccountKey1";

    public static boolean hasInvokeSdkLogout;
    public static boolean isAddAccountInSelectPage;
    public static int sClickedLoginType;
    public static boolean sIsAutoAccountDelete;
    public static boolean sIsAutoLogin;
    public static Activity sLoginContext;
    public static OnResultListener sOnLoginListener;
    public static boolean sdkAutoCallLogin;

    private ConstantUtils() {
    }
}
