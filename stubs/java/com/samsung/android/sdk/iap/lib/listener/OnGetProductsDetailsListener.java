// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products);
}
