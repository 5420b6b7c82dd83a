package com.taptap.payment.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

/**
 * The pay page's callback to the caller of launchBillingFlow, handed over in the Intent as a
 * binder. Written by hand in place of AIDL: caller and page share the process, so the binder is
 * always found locally.
 */
public interface IPayCallback extends IInterface {

    void onError(TapPaymentResult result, String msg);

    void onCancel(String extra);

    void onFinish(Purchase purchase, String extra);

    abstract class Stub extends Binder implements IPayCallback {
        private static final String DESCRIPTOR = "com.taptap.payment.ipc.IPayCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPayCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPayCallback ? (IPayCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
