/*
 * Adapts a global channel SDK (SDKManager) to the platform's ISdkBase contract and relays its
 * Intent-based results to the game through NotifierTemplate and the User singleton. init() starts
 * the manager and registers listeners for account deletion, pre-token and logout results, which
 * later route into noticePreToken and User. callExtendApi and callExtendApiNew map integer flags
 * to manager calls; the newer form unpacks an untyped params array by position. Sdk and User are
 * lazily created singletons that share the TAG_PRE log prefix. Result codes are read from Intents
 * with defaults, so a missing key falls into a failure or cancel branch.
 */
package com.ralsatec.channel.ultraglobal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.base.ISdkBase;
import com.ralsatec.base.NotifierTemplate;
import com.ralsatec.bean.ShareInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.global.OnResultListener;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.listener.IBridgeListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.listener.IGlobalIDListener;
import com.ralsatec.listener.IResultListener;
import com.ralsatec.listener.IShareListener;

public class Sdk implements ISdkBase {

  /**
   * Built once when the class loads, so getCcn() is read at that point. If it returns "x", this is
   * "ralsatec.x." and TAG below is "ralsatec.x.sdk".
   */
  public static String TAG_PRE = "ralsatec." + RalsaTec.getInstance().getCcn() + ".";
  public String TAG = TAG_PRE + "sdk";

  /**
   * Volatile so that the double-checked locking in getInstance() hands other threads a fully
   * constructed object.
   */
  private static volatile Sdk instance = null;

  /**
   * Nothing in this class assigns the field after its declaration, so isChannelHasExitDialog()
   * reports false.
   */
  private boolean isChannelHasExitDialog = false;

  private Sdk() {

  }

  @Override
  public void init(final Activity activity) {
    Log.d(TAG, "init");
    try {
      // Configuration is written only when isSampleDemo reports true, and it is done ahead of
      // SDKManager.init.
      if (ConfigUtils.isSampleDemo(activity)) {
        ConfigUtils.setConfiguration(activity);
      }

      SDKManager.init(activity, null);

      // State 0 counts as a completed deletion; any other value, including the -1 default for a
      // missing key, is reported as a cancel. If the NotifierTemplate call throws, a completed
      // deletion is reported as a logout through User instead, and other statuses produce no
      // callback.
      SDKManager.setAccountDeleteListener(new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          if (intent == null) {
            Log.d(TAG, "delete...account...result..is..null");
            return;
          }

          int status = intent.getIntExtra("state", -1);
          Log.d(TAG, "delete...account...result..status..:" + status);
          try {
            if (status == 0) {
              NotifierTemplate.onDeleteAccountSuccess();
            } else {
              NotifierTemplate.onDeleteAccountCancel();
            }
          } catch (Throwable throwable) {
            Log.d(TAG, "delete...throwable...old..resource..");
            if (status == 0) {
              User.getInstance().logoutSuccess();
            }
          }
        }
      });
      // Pre-token results are handled entirely in noticePreToken, which also covers a null Intent.
      SDKManager.setPreTokenListener(new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          noticePreToken(intent);
        }
      });
      // Only code 0 acts: User.logout then calls SDKManager.loginOut and reports logoutSuccess.
      // Any other code, including the -2 default, is ignored. The activity captured from init is
      // the one passed on.
      SDKManager.setLogoutListener(new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          int code = intent.getIntExtra("code", -2);
          if (code == 0) {
            User.getInstance().logout(activity);
          }
        }
      });
      // Reached only if every step above returned normally. An exception skips this success
      // callback, is logged and is reported through initFailed.
      initSuccess();
    } catch (Exception e) {
      ErrorUtils.printExceptionInfo(e);
      initFailed(String.valueOf(e.getMessage()));
    }
  }

  @Override
  public void exit(Activity activity) {
    Log.d(TAG, "exit");
    try {
      // Success is reported at once, with no call into SDKManager; exitFailed is not used on this
      // path, and the catch only logs.
      exitSuccess();
    } catch (Exception e) {
      ErrorUtils.printExceptionInfo(e);
    }
  }

  @Override
  public String getChannelVersion() {
    return SDKManager.getVersionName();
  }

  public void initSuccess() {
    NotifierTemplate.initSuccess();
  }

  public void initFailed(String msg) {
    NotifierTemplate.initFailed(msg);
  }

  public void exitSuccess() {
    NotifierTemplate.exitSuccess();
  }

  public void exitFailed(String msg) {
    NotifierTemplate.exitFailed(msg);
  }

  @Override
  public boolean isChannelHasExitDialog() {
    return this.isChannelHasExitDialog;
  }

  /**
   * 调用扩展接口
   *
   * @param what     待调用的扩展接口标志
   * @return 返回true，则表示渠道sdk存在「what」标志的扩展接口; 返回false反之
   */
  @Override
  public boolean callExtendApi(final Activity activity, int what) {
    // Handled flags are 17, 3, 18, 19, 20, 21 and 15; every branch returns true once the manager
    // call is issued, without waiting for its result.
    if (what == 17) {
      SDKManager.queryTicket(activity);
      return true;
    } else if (what == 3) {
      // State 0 reports a switch with an empty username and the uid, token, userType and
      // firstLogin extras; -2 reports failure with the msg extra; -1, which is also the default
      // for a missing key, reports cancel. Any other state produces no callback.
      SDKManager.switchAccount(activity, new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          if (intent == null) {
            User.getInstance().switchAccountFailed("null intent");
            return;
          }
          int state = intent.getIntExtra("state", -1);
          if (state == 0) {
            String uid = intent.getStringExtra("uid");
            String token = intent.getStringExtra("token");
            int userType = intent.getIntExtra("userType", -1);
            boolean firstLogin = intent.getBooleanExtra("firstLogin", false);
            User.getInstance().switchAccountSuccess(activity, uid, "", token, userType, firstLogin);
          } else if (state == -2) {
            String msg = intent.getStringExtra("msg");
            User.getInstance().switchAccountFailed(msg);
          } else if (state == -1) {
            User.getInstance().switchAccountCancel();
          }
        }
      });
      return true;
    } else if (what == 18) {
      SDKManager.accountCancellation(activity);
      return true;
    } else if (what == 19) {
      SDKManager.accountUnCancellation(activity, new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          // State 0 is the only success; anything else, including a missing key, is reported as
          // failure with the msg extra.
          if (intent.getIntExtra("state", -1) == 0) {
            NotifierTemplate.onAccountUnCancellationSuccess();
          } else {
            NotifierTemplate.onAccountUnCancellationFailed(intent.getStringExtra("msg"));
          }
        }
      });
      return true;
    } else if (what == 20) {
      SDKManager.uploadIssues(activity);
      return true;
    } else if (what == 21) {
      // The login listener is registered before startBind, so later login results from the bind
      // flow go through User.startCheckLogin like a normal login.
      SDKManager.setLoginListener(activity, new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          User.getInstance().startCheckLogin(activity, intent);
        }
      });
      SDKManager.startBind(activity, new OnResultListener() {
        @Override
        public void onResult(Intent intent) {
          Log.d(TAG, "startBind...onResult");

          // Exceptions from the notifier are caught and logged here, so they do not propagate back
          // into SDKManager's callback.
          try {
            NotifierTemplate.onGlobalBindState(intent);
          } catch (Throwable throwable) {
            ErrorUtils.printExceptionInfo(throwable);
          }

        }
      });
      return true;
    } else if (what == 15) {
      Log.d(TAG, "打开客服 ...");
      SDKManager.showKfView(activity);
      return true;
    }
    return false;
  }

  /**
   * 新的接口扩展方式
   */
  @Override
  public boolean callExtendApiNew(int what, Object... params) {

    try {
      // Arguments are read from params by position and cast. A missing element or wrong type
      // throws, is caught below, logged, and the method returns false instead of true.
      switch (what) {
        case 1001: {
          getGAID(((Context) params[0]), ((IResultListener) params[1]));
          return true;
        }
        case 1002: {
          getAppSetID(((Context) params[0]), ((IResultListener) params[1]));
          return true;
        }
        case 1003: {
          getGAIDLocal(((Context) params[0]), ((IGlobalIDListener) params[1]));
          return true;
        }
        case 1004: {
          getAppSetIDLocal(((Context) params[0]), ((IGlobalIDListener) params[1]));
          return true;
        }
        case 1005: {
          // The referrer is delivered by appending to the caller's StringBuilder, not through a
          // return value.
          getFacebookInstallReferer(((Context) params[0]), ((StringBuilder) params[1]));
          return true;
        }
        case 1006: {
          // params[1] is cast to Integer and unboxed; a null there throws and is handled by the
          // catch, giving false.
          SDKManager.changeLanguage(((Context) params[0]), ((Integer) params[1]));
          return true;
        }
        case 1007: {
          // The whole array is forwarded; invokeGlobalShare expects Activity, platform int,
          // ShareInfo and IShareListener in that order.
          invokeGlobalShare(params);
          return true;
        }
      }
    } catch (Throwable throwable) {
      ErrorUtils.printExceptionInfo(throwable);
    }
    // Unknown flags reach this false.
    return false;
  }

  /**
   * 调用渠道全球分享
   */
  private void invokeGlobalShare(Object... params) {
    Logger.d("usdk 调用 全球分享扩展方法");
    Activity activity = (Activity) params[0];
    // The cast to int unboxes an Integer, so params[1] must be a boxed int.
    int platform = (int) params[1];
    ShareInfo showShareInfo = (ShareInfo) params[2];
    final IShareListener usdkShareListener = (IShareListener) params[3];

    SDKManager.shareThirdPlatform(activity, getGlobalShareInfo(platform, showShareInfo), new OnResultListener() {
      @Override
      public void onResult(Intent intent) {
        // Code 0 means success and -2, also the default for a missing key, means failure with the
        // msg extra; every other code is treated as cancel. Each branch checks for a null
        // listener, so passing none just drops the result.
        final int code = intent.getIntExtra("code", -2);
        if (code == 0) {
          if (usdkShareListener != null) {
            usdkShareListener.onShareSucceed(platform);
          }
        } else if (code == -2) {
          if (usdkShareListener != null) {
            usdkShareListener.onShareFailed(platform, intent.getStringExtra("msg"));
          }
        } else {
          if (usdkShareListener != null) {
            usdkShareListener.onShareCancel(platform);
          }
        }
      }
    });
  }

  /**
   * Copies the app-level ShareInfo field by field into the global SDK's ShareInfo and sets the
   * given platform. The image path is copied even when decoding fails, so a path to an unreadable
   * file yields an object with a path but no bitmap.
   */
  private static com.ralsatec.global.bean.ShareInfo getGlobalShareInfo(int platform, final ShareInfo sdkShareInfo){
    com.ralsatec.global.bean.ShareInfo globalShareInfo = new com.ralsatec.global.bean.ShareInfo();
    globalShareInfo.setPlatform(platform);
    globalShareInfo.setText(sdkShareInfo.getText());
    globalShareInfo.setTitle(sdkShareInfo.getTitle());
    globalShareInfo.setExtra(sdkShareInfo.getExtra());
    globalShareInfo.setAppName(sdkShareInfo.getAppName());
    globalShareInfo.setImagePath(sdkShareInfo.getImagePath());
    globalShareInfo.setUrl(sdkShareInfo.getUrl());
    globalShareInfo.setType(sdkShareInfo.getType());

    // The file is decoded only for a non-empty path; a null from decodeFile or an exception leaves
    // the bitmap unset and is only logged.
    if (!TextUtils.isEmpty(sdkShareInfo.getImagePath())){
      try {
        Bitmap bitmap = BitmapFactory.decodeFile(sdkShareInfo.getImagePath());
        if (bitmap != null) {
          globalShareInfo.setBitmap(bitmap);
        } else {
          Logger.d("bitmap is null");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return globalShareInfo;
  }

  private void getGAID(Context context, final IResultListener listener) {
    // Wraps the manager's IResultListener type in the platform's listener of the same name; a null
    // platform listener discards the value.
    SDKManager.getGAIDNew(context, new com.ralsatec.global.listener.IResultListener() {
      @Override
      public void onRet(String gaidNew) {
        if (listener != null) {
          listener.onRet(gaidNew);
        }
      }
    });
  }

  private void getAppSetID(Context context, final IResultListener listener) {
    SDKManager.getAppSetId(context, new com.ralsatec.global.listener.IResultListener() {
      @Override
      public void onRet(String id) {
        if (listener != null) {
          listener.onRet(id);
        }
      }
    });
  }

  private void getGAIDLocal(Context context, final IGlobalIDListener listener) {
    // The bridge delivers a String array whose elements 0 and 1 become the two arguments of
    // onResult. The callback returns null because its result type is Void.
    SDKManager.getGAIDLocal(context, new IBridgeListener<Void, String[]>() {
      @Override
      public Void onBridge(String[] objects) {
        if (listener != null) {
          listener.onResult(objects[0], objects[1]);
        }
        return null;
      }
    });
  }

  private void getAppSetIDLocal(Context context, final IGlobalIDListener listener) {
    SDKManager.getAppSetIdLocal(context, new IBridgeListener<Void, String[]>() {
      @Override
      public Void onBridge(String[] objects) {
        if (listener != null) {
          listener.onResult(objects[0], objects[1]);
        }
        return null;
      }
    });
  }

  private void getFacebookInstallReferer(Context context, StringBuilder referrer) {
    // The app id comes from the custom parameter global_fb_app_id and is logged before the lookup.
    String fbApplicationId = RalsaTec.getInstance().getCustomParams("global_fb_app_id");
    Log.i(TAG,"fb referer, id -> " + fbApplicationId);
    referrer.append(SDKManager.getFacebookInstallReferer(context, fbApplicationId));
  }

  /**
   * Converts a pre-token Intent into a notification: state 0 builds a UserInfo with an empty
   * username; -2 fails with msg; -1, also the missing-key default, cancels. Any other state
   * produces no callback.
   */
  private void noticePreToken(Intent intent){
    if (intent == null) {
      NotifierTemplate.onPreTokenFailed("null intent");
      return;
    }
    int state = intent.getIntExtra("state", -1);
    if (state == 0) {
      UserInfo userInfo = new UserInfo();
      String uid = intent.getStringExtra("uid");
      userInfo.setUid(uid);
      userInfo.setUsername("");
      String token = intent.getStringExtra("token");
      userInfo.setToken(token);
      boolean firstLogin = intent.getBooleanExtra("firstLogin", false);
      userInfo.setIsFirstLogin(firstLogin);
      // A failure to map userType to a login type is swallowed, so success is still reported with
      // the login type left unset.
      try {
        int userType = intent.getIntExtra("userType", -1);
        userInfo.setLoginType(ThirdChannel.getLoginType(userType));
      } catch (Throwable throwable) {
      }

      NotifierTemplate.onPreTokenSuccess(userInfo);
    } else if (state == -2) {
      String msg = intent.getStringExtra("msg");
      NotifierTemplate.onPreTokenFailed(msg);
    } else if (state == -1) {
      NotifierTemplate.onPreTokenCancel();
    }
  }

  /**
   * Double-checked locking: the unsynchronized check skips the lock once the instance exists, and
   * the second check stops two threads that both passed the first from each constructing one.
   */
  public static Sdk getInstance() {
    if (instance == null) {
      synchronized (Sdk.class) {
        if (instance == null) {
          instance = new Sdk();
        }
      }
    }
    return instance;
  }

}
