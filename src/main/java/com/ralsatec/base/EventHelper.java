/*
 * Delivers each SDK event to an android Handler as a Message whose what field is one of the ACTION
 * constants, so one Handler can switch on what to tell events apart. Every call method returns at
 * once on a null Handler. Otherwise it takes a Message from the pool bound to that Handler, calls
 * handleMessage directly and recycles the Message in finally. Because handleMessage is called
 * rather than the Message being sent, the Handler code runs synchronously on the caller's thread,
 * not on the Handler's Looper. It must not keep the Message after returning, because the Message
 * goes back to the pool.
 */
package com.ralsatec.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 事件处理助手
 */
public final class EventHelper {
  // constants
  public static final int ACTION_ON_INIT_SUCCESS = 101;
  /**
   * Codes are grouped by hundreds for each event family, and the last digit is 1 for success, 2
   * for failure and 3 for cancel. The exception is 802, which is the account cancellation cancel;
   * extend results use 901 and 902.
   */
  public static final int ACTION_ON_INIT_FAILED = 102;
  public static final int ACTION_ON_EXIT_SUCCESS = 201;
  public static final int ACTION_ON_EXIT_FAILED = 202;
  public static final int ACTION_ON_LOGIN_SUCCESS = 301;
  public static final int ACTION_ON_LOGIN_FAILED = 302;
  public static final int ACTION_ON_LOGIN_CANCEL = 303;
  public static final int ACTION_ON_SWITCH_ACCOUNT_SUCCESS = 401;
  public static final int ACTION_ON_SWITCH_ACCOUNT_FAILED = 402;
  public static final int ACTION_ON_SWITCH_ACCOUNT_CANCEL = 403;
  public static final int ACTION_ON_LOGOUT_SUCCESS = 501;
  public static final int ACTION_ON_LOGOUT_FAILED = 502;
  public static final int ACTION_ON_PAY_SUCCESS = 601;
  public static final int ACTION_ON_PAY_FAILED = 602;
  public static final int ACTION_ON_PAY_CANCEL = 603;
  public static final int ACTION_ON_KICK_OFF = 701;
  public static final int ACTION_ON_EXTEND_SUCCESS = 901;
  public static final int ACTION_ON_EXTEND_FAILED = 902;
  public static final int ACTION_ON_ACCOUNT_CANCELLATION_SUCCESS = 801;
  public static final int ACTION_ON_ACCOUNT_CANCELLATION_CANCEL = 802;

  /**
   * obj is an Object array holding the Activity at index 0 and the user-info Bundle from
   * BundleUtils.createUserInfo at index 1; the switch-account success call uses the same shape.
   */
  public static void callOnLoginSuccess(Handler loginListener, Activity activity, Bundle userInfo) {
    if (loginListener == null) {
      return;
    }
    // Declared before try so finally can recycle it; an exception thrown by handleMessage still
    // reaches the caller after the Message is recycled.
    Message msg = null;
    try {
      msg = Message.obtain(loginListener, ACTION_ON_LOGIN_SUCCESS, new Object[]{activity, userInfo});
      loginListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * The failure text goes in obj as a String, and arg1 and arg2 stay at their defaults.
   */
  public static void callOnLoginFailed(Handler loginListener, String msgStr) {
    if (loginListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(loginListener, ACTION_ON_LOGIN_FAILED, msgStr);
      loginListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * Cancel events carry nothing beyond what, so obj is null.
   */
  public static void callOnLoginCancel(Handler loginListener) {
    if (loginListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(loginListener, ACTION_ON_LOGIN_CANCEL);
      loginListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnSwitchAccountSuccess(Handler switchAccountListener, Activity activity, Bundle userInfo) {
    if (switchAccountListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(switchAccountListener, ACTION_ON_SWITCH_ACCOUNT_SUCCESS, new Object[]{activity, userInfo});
      switchAccountListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnSwitchAccountFailed(Handler switchAccountListener, String msgStr) {
    if (switchAccountListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(switchAccountListener, ACTION_ON_SWITCH_ACCOUNT_FAILED, msgStr);
      switchAccountListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnSwitchAccountCancel(Handler switchAccountListener) {
    if (switchAccountListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(switchAccountListener, ACTION_ON_SWITCH_ACCOUNT_CANCEL);
      switchAccountListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnLogoutSuccess(Handler logoutListener) {
    if (logoutListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(logoutListener, ACTION_ON_LOGOUT_SUCCESS);
      logoutListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnLogoutFailed(Handler logoutListener, String msgStr) {
    if (logoutListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(logoutListener, ACTION_ON_LOGOUT_FAILED, msgStr);
      logoutListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * Pay success and pay failure put a Bundle in obj, built by BundleUtils.createPaySuccess or
   * createPayFailed in NotifierTemplate, whereas pay cancel puts only a String in obj.
   */
  public static void callOnPaySuccess(Handler payListener, Bundle response) {
    if (payListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(payListener, ACTION_ON_PAY_SUCCESS, response);
      payListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnPayFailed(Handler payListener, Bundle errorMsg) {
    if (payListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(payListener, ACTION_ON_PAY_FAILED, errorMsg);
      payListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnPayCancel(Handler payListener, String cpOrderId) {
    if (payListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(payListener, ACTION_ON_PAY_CANCEL, cpOrderId);
      payListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnInitSuccess(Handler initListener) {
    if (initListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(initListener, ACTION_ON_INIT_SUCCESS);
      initListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * No failure text reaches the Handler, because the Message carries only what; the text
   * NotifierTemplate receives is seen only in its log line. callOnExitFailed works the same way.
   */
  public static void callOnInitFailed(Handler initListener) {
    if (initListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(initListener, ACTION_ON_INIT_FAILED);
      initListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnExitSuccess(Handler exitListener) {
    if (exitListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(exitListener, ACTION_ON_EXIT_SUCCESS);
      exitListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnExitFailed(Handler exitListener) {
    if (exitListener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(exitListener, ACTION_ON_EXIT_FAILED);
      exitListener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * The code goes in arg1 and the text in obj, so a Handler reads them as msg.arg1 and (String)
   * msg.obj.
   */
  public static void callOnKickOff(Handler listener, int code, String msgStr) {
    if (listener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(listener, ACTION_ON_KICK_OFF);
      msg.arg1 = code;
      msg.obj = msgStr;
      listener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * Same layout as kick-off, except that obj holds the Bundle argument instead of a String;
   * NotifierTemplate passes the extend type as code.
   */
  public static void callOnExtendSuccess(Handler listener, int code, Bundle msgStr) {
    if (listener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(listener, ACTION_ON_EXTEND_SUCCESS);
      msg.arg1 = code;
      msg.obj = msgStr;
      listener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnExtendFailed(Handler listener, int code, String msgStr) {
    if (listener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(listener, ACTION_ON_EXTEND_FAILED);
      msg.arg1 = code;
      msg.obj = msgStr;
      listener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  /**
   * Account cancellation events reuse the Handler from SdkListener.getAccountDeleteListener, with
   * 801 for success and 802 for cancel, and they carry no payload.
   */
  public static void callOnDeleteAccountSuccess(Handler listener) {
    if (listener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(listener, ACTION_ON_ACCOUNT_CANCELLATION_SUCCESS);
      listener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }

  public static void callOnDeleteAccountCancel(Handler listener) {
    if (listener == null) {
      return;
    }
    Message msg = null;
    try {
      msg = Message.obtain(listener, ACTION_ON_ACCOUNT_CANCELLATION_CANCEL);
      listener.handleMessage(msg);
    } finally {
      msg.recycle();
    }
  }
}
