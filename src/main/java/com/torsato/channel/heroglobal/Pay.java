package com.torsato.channel.heroglobal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.base.IPayBase;
import com.torsato.bean.OrderInfo;
import com.torsato.bean.RoleInfo;

public class Pay implements IPayBase {
    private static volatile Pay instance;
    public static String TAG = Sdk.TAG_PRE + "pay";

    /**
     * Pay results do not come back from pay(). They arrive later through SdkListener codes 601 to
     * 603, which call the methods below.
     */
    private final com.ralsatec.base.IPayBase mDelegate;

    private Pay(com.ralsatec.base.IPayBase payBase) {
        mDelegate = payBase;
    }

    public static Pay getInstance() {
        if (instance == null) {
            synchronized (Pay.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    instance = new Pay(Factory.getDelegateFactory().getPay());
                }
            }
        }
        return instance;
    }

    @Override
    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        Log.d(TAG, "pay");
        mDelegate.pay(activity, orderInfo, roleInfo);
    }

    @Override
    public String getChannelPayParams() {
        return mDelegate.getChannelPayParams();
    }

    public void paySuccess(String orderId, String cpOrderId, String extraParams) {
        Log.d(TAG, "paySuccess");
        // With no pay listener set, the event is only logged and then dropped.
        if (TorsaTo.getInstance().getPayListener() != null) {
            TorsaTo.getInstance().getPayListener().onSuccess(orderId, cpOrderId, extraParams);
        }
    }

    public void payFailed(String cpOrderId, String msg,Bundle bundle) {
        Log.e(TAG, "payFailed msg:" + msg);
        if (TorsaTo.getInstance().getPayListener() != null) {
            boolean tryOldApi;
            // The Bundle variant of onFailed is tried first. If it returns false, the two-argument
            // onFailed is called as well.
            try {
                Log.d(TAG,"payFailed.. start use new api");
                tryOldApi=!(TorsaTo.getInstance().getPayListener().onFailed(cpOrderId, msg,bundle));

                if (tryOldApi){
                    Log.d(TAG,"payFailed.. have new api..new api return false..use old api");
                    TorsaTo.getInstance().getPayListener().onFailed(cpOrderId, msg);
                }

            } catch (Throwable e) {
                Log.d(TAG,"payFailed..do not have new api..use old api");
                TorsaTo.getInstance().getPayListener().onFailed(cpOrderId, msg);
            }


        }
    }

    public void payCancel(String cpOrderId) {
        Log.d(TAG, "payCancel");
        if (TorsaTo.getInstance().getPayListener() != null) {
            TorsaTo.getInstance().getPayListener().onCancel(cpOrderId);
        }
    }
}
