package com.taptap.payment.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What TapSDKService's binder offers: the logged-in TapTap user. Written by hand in place of
 * AIDL; clients in the same process find the binder locally.
 */
public interface ITapSDKBinder extends IInterface {

    TapSDKUser getLoginUser();

    abstract class Stub extends Binder implements ITapSDKBinder {
        private static final String DESCRIPTOR = "com.taptap.payment.sdk.service.ITapSDKBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITapSDKBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITapSDKBinder ? (ITapSDKBinder) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
