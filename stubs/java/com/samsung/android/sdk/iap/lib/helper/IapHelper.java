// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/**
 * Every request answers its listener at once, on the calling thread, with IAP_ERROR_INITIALIZATION
 * and an empty list, whatever the ids or mode. The real helper binds to the Galaxy Store service
 * and answers later.
 */
public class IapHelper {
    private static IapHelper instance;

    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        // The mode is stored but read nowhere, so the test modes change nothing here, unlike the
        // real helper.
        this.mode = mode;
    }

    private static ErrorVo unavailable() {
        return new ErrorVo(HelperDefine.IAP_ERROR_INITIALIZATION, "IAP service unavailable", "no Galaxy Store here (stand-in)");
    }

    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        listener.onGetProducts(unavailable(), new ArrayList<>());
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        listener.onPayment(unavailable(), null);
        return false;
    }

    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        listener.onConsumePurchasedItems(unavailable(), new ArrayList<>());
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(unavailable(), new ArrayList<>());
    }
}
