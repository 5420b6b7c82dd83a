// Stand-in for Samsung IAP (com.samsung.android.sdk.iap.lib): only the members this SDK calls. No Galaxy Store here, so every call answers an "unavailable" error and nothing is owned.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;

public class ProductVo extends BaseVo {
    public ProductVo(String jsonString) throws JSONException {
        super(jsonString);
    }
}
