/*
 * Builds and reads the Bundles that carry pay and user results to Handler listeners, with every
 * key held in a public constant so writers and readers agree. The create methods put each argument
 * under its key and return a new Bundle, and the getters read one key back through getString.
 */
package com.ralsatec.base;

import android.os.Bundle;

public class BundleUtils {
  /**
   * Key for the caller-supplied order id, separate from orderId; both the pay success and the pay
   * failure Bundles carry it.
   */
  public static final String PARAM_KEY_CP_ORDER_ID = "cpOrderId";
  public static final String PARAM_KEY_ORDER_ID = "orderId";
  public static final String PARAM_KEY_EXTRA_PARAMS = "extraParams";

  public static final String PARAM_KEY_UID = "uid";
  public static final String PARAM_KEY_USERNAME = "userName";
  public static final String PARAM_KEY_TOKEN = "token";
  public static final String PARAM_KEY_LOGIN_TYPE = "loginType";

  public static final String PARAM_ERROR_MSG = "errMsg";

  public static Bundle createPaySuccess(String orderId, String cpOrderIdUser, String extraParams) {
    Bundle paySuccess = new Bundle();
    paySuccess.putString(PARAM_KEY_ORDER_ID, orderId);
    paySuccess.putString(PARAM_KEY_CP_ORDER_ID, cpOrderIdUser);
    paySuccess.putString(PARAM_KEY_EXTRA_PARAMS, extraParams);
    return paySuccess;
  }

  /**
   * The message goes under both errMsg and the plain key msg, and the code goes under code as an
   * int, so a reader using either key finds the text; getErrMsg reads only errMsg.
   */
  public static Bundle createPayFailed(String cpOrderIdUser, String msg, int code) {
    Bundle b = new Bundle();
    b.putString(PARAM_KEY_CP_ORDER_ID, cpOrderIdUser);
    b.putString(PARAM_ERROR_MSG, msg);
    b.putString("msg", msg);
    b.putInt("code", code);
    return b;
  }

  public static Bundle createUserInfo(String uid, String username, String token, String loginType) {
    Bundle userInfo = new Bundle();
    userInfo.putString(PARAM_KEY_UID, uid);
    userInfo.putString(PARAM_KEY_USERNAME, username);
    userInfo.putString(PARAM_KEY_TOKEN, token);
    userInfo.putString(PARAM_KEY_LOGIN_TYPE, loginType);
    return userInfo;
  }

  /**
   * A null Bundle gives an empty string, while a Bundle without the key gives null from
   * Bundle.getString, so callers must handle both results.
   */
  public static String getString(Bundle b, String key) {
    return b != null ? b.getString(key) : "";
  }

  public static String getOrderId(Bundle b) {
    return getString(b, PARAM_KEY_ORDER_ID);
  }

  public static String getCpOrderId(Bundle b) {
    return getString(b, PARAM_KEY_CP_ORDER_ID);
  }

  public static String getExtraParams(Bundle b) {
    return getString(b, PARAM_KEY_EXTRA_PARAMS);
  }

  public static String getUID(Bundle b) {
    return getString(b, PARAM_KEY_UID);
  }

  public static String getUserName(Bundle b) {
    return getString(b, PARAM_KEY_USERNAME);
  }

  public static String getToken(Bundle b) {
    return getString(b, PARAM_KEY_TOKEN);
  }

  public static String getLoginType(Bundle b) {
    return getString(b, PARAM_KEY_LOGIN_TYPE);
  }

  public static String getErrMsg(Bundle b) {
    return getString(b, PARAM_ERROR_MSG);
  }
}
