package com.torsato.channel.heroglobal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsato.TorsaTo;
import com.ralsatec.base.BundleUtils;
import com.ralsatec.base.ISdkListener;

/**
 * The Handler is bound to the main looper, so handleMessage, and every game listener it reaches,
 * runs on the main thread whatever thread sent the message.
 */
public class SdkListener extends Handler implements ISdkListener {
    public SdkListener(){
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // The what codes are grouped by hundreds: 1xx init, 2xx exit, 3xx login, 4xx switch
        // account, 5xx logout, 6xx pay, 7xx kick, 8xx account delete, 9xx extend API. The type of
        // obj depends on the code, and a mismatch throws ClassCastException on the main thread.
        // Codes not listed are ignored.
        switch(msg.what){
            case 101: // init success
                Sdk.getInstance().initSuccess();
                break;
            case 102: // init failed
                Sdk.getInstance().initFailed((String) msg.obj);
                break;
            case 201: // exit success
                Sdk.getInstance().exitSuccess();
                break;
            case 202: // exit failed
                Sdk.getInstance().exitFailed((String) msg.obj);
                break;
            case 301:{ // login success
                // For 301 and 401, obj must be an Object[] holding the Activity at index 0 and the
                // Bundle at index 1.
                Object[] objects=(Object[])msg.obj;
                Activity activity=(Activity)objects[0];
                Bundle bundle=(Bundle) objects[1];
                User.getInstance().loginSuccess(
                        activity,
                        BundleUtils.getUID(bundle),
                        BundleUtils.getUserName(bundle),
                        BundleUtils.getToken(bundle),
                        BundleUtils.getLoginType(bundle));
            }
                break;
            case 302: // login failed
                User.getInstance().loginFailed((String) msg.obj);
                break;
            case 303: // login cancel
                User.getInstance().loginCancel();
                break;
            case 401:{ // switch account success
                Object[] objects=(Object[])msg.obj;
                Activity activity=(Activity)objects[0];
                Bundle bundle=(Bundle) objects[1];
                User.getInstance().switchAccountSuccess(
                        activity,
                        BundleUtils.getUID(bundle),
                        BundleUtils.getUserName(bundle),
                        BundleUtils.getToken(bundle),
                        BundleUtils.getLoginType(bundle));
            }
                break;
            case 402: // switch account failed
                User.getInstance().switchAccountFailed((String) msg.obj);
                break;
            case 403: // switch account cancel
                User.getInstance().switchAccountCancel();
                break;
            case 501: // logout success
                User.getInstance().logoutSuccess();
                break;
            case 502: // logout failed
                User.getInstance().logoutFailed((String) msg.obj);
                break;
            case 601:{ // pay success
                // For 601 and 602, obj is a Bundle. For 603 it is the cpOrderId String alone.
                Bundle bundle=(Bundle)msg.obj;
                Pay.getInstance().paySuccess(
                        BundleUtils.getOrderId(bundle),
                        BundleUtils.getCpOrderId(bundle),
                        BundleUtils.getExtraParams(bundle));
            }
                break;
            case 602:{ // pay failed
                Bundle bundle=(Bundle)msg.obj;
                Pay.getInstance().payFailed(BundleUtils.getCpOrderId(bundle),
                        BundleUtils.getErrMsg(bundle),bundle);
            }
                break;
            case 603: // pay cancel
                Pay.getInstance().payCancel((String) msg.obj);
                break;
            case 701: // kick
                if (TorsaTo.getInstance().getKickListener() != null) {
                    // For this case and for 901 and 902, arg1 carries the code handed to the
                    // listener.
                    TorsaTo.getInstance().getKickListener().onKick(msg.arg1, (String) msg.obj);
                }
                break;
            case 901: // extend api success
                if (TorsaTo.getInstance().getExtendListener() != null) {
                    TorsaTo.getInstance().getExtendListener().onSuc(msg.arg1, (Bundle) msg.obj);
                }
                break;
            case 902: // extend api failed
                if (TorsaTo.getInstance().getExtendListener() != null) {
                    TorsaTo.getInstance().getExtendListener().onFail(msg.arg1, (String) msg.obj);
                }
                break;
            case 801: // account delete success
                // With no account delete listener set, a deletion is reported to the game as a
                // logout success instead.
                if (TorsaTo.getInstance().getAccountDeleteListener() != null) {
                    TorsaTo.getInstance().getAccountDeleteListener().onSuccess();
                }else {
                    User.getInstance().logoutSuccess();
                }
                break;
            case 802: // account delete cancel
                // This is the last case and has no break. Add one before putting any case after
                // it.
                if (TorsaTo.getInstance().getAccountDeleteListener() != null) {
                    TorsaTo.getInstance().getAccountDeleteListener().onCancel();
                }
        }
    }

    /**
     * Every getter returns this same Handler. The delegate separates event types only by what.
     */
    @Override
    public Handler getInitListener() {
        return this;
    }

    @Override
    public Handler getExitListener() {
        return this;
    }

    @Override
    public Handler getLoginListener() {
        return this;
    }

    @Override
    public Handler getSwitchAccountListener() {
        return this;
    }

    @Override
    public Handler getLogoutListener() {
        return this;
    }

    @Override
    public Handler getPayListener() {
        return this;
    }

    @Override
    public Handler getKickListener() {
        return this;
    }

    @Override
    public Handler getExtendListener() {
        return this;
    }

    @Override
    public Handler getAccountDeleteListener() {
        return this;
    }
}
