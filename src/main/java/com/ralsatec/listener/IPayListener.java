package com.ralsatec.listener;

import android.os.Bundle;

/**
 * The result of a pay.
 */
public interface IPayListener {
    void onSuccess(String orderId, String cpOrderId, String extraParams);

    void onFailed(String cpOrderId, String msg);

    /**
     * The failure with its details (code and message in a Bundle); return false to get the two-argument form too.
     */
    default boolean onFailed(String cpOrderId, String msg, Bundle bundle) {
        return false;
    }

    void onCancel(String cpOrderId);
}
