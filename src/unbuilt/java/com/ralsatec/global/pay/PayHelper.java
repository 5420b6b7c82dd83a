package com.ralsatec.global.pay;

import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.MyCardResult;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.reflect.GoogleUtil;

import java.util.HashMap;

public class PayHelper {

    /**
     * type must not be null. Direct channels are matched first. Any other channel is looked up
     * through its parent, so every child of MYCARD shares the MyCard endpoint. Anything else
     * returns null.
     */
    public static UrlConfig.ApiEndpoint getOrderType(PayChannelType type) {
        switch (type) {
            case GOOGLE_PLAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER;
            case HMS:
                return UrlConfig.ApiEndpoint.PAY_ORDER_HMS;
            case VIVO:
                return UrlConfig.ApiEndpoint.PAY_ORDER_VIVO;
            case OPPO:
                return UrlConfig.ApiEndpoint.PAY_ORDER_OPPO;
            case ONE_STORE:
                return UrlConfig.ApiEndpoint.PAY_ORDER_ONE_STORE;
            case BAZAAR:
                return UrlConfig.ApiEndpoint.PAY_ORDER_BAZAAR;
            case MTS_PAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER_MTS;
            case TAPTAP_PAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER_TAPTAP;
            case RUSTORE_PAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER_RUSTORE;
            case SAMSUNG_PAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER_SAMSUNG;
            case APTOIDE_PAY:
                return UrlConfig.ApiEndpoint.PAY_ORDER_APTOIDE;
            case MORE:
                return UrlConfig.ApiEndpoint.PAY_MORE;
            case WEB_PAY:
                return UrlConfig.ApiEndpoint.PAY_MORE;
            default:
        }

        PayChannelType pt = type.getParent() != null ? type.getParent() : type;
        switch (pt) {
            case MYCARD:
                return UrlConfig.ApiEndpoint.PAY_ORDER_MYCARD;
            default:
        }
        return null;
    }

    /**
     * Mirrors getOrderType. Direct channels get OrderResult, MYCARD and its children get
     * MyCardResult, and anything else falls back to plain Result.
     */
    public static Class<? extends Result> getResultClass(PayChannelType type) {
        switch (type) {
            case GOOGLE_PLAY:
            case HMS:
            case VIVO:
            case OPPO:
            case ONE_STORE:
            case BAZAAR:
            case MTS_PAY:
            case TAPTAP_PAY:
            case RUSTORE_PAY:
            case SAMSUNG_PAY:
            case APTOIDE_PAY:
            case MORE:
            case WEB_PAY:
                return OrderResult.class;
            default:

        }

        PayChannelType pt = type.getParent() != null ? type.getParent() : type;
        switch (pt) {
            case MYCARD:
                return MyCardResult.class;
            default:
        }
        return Result.class;
    }

    /**
     * Returns 0, meaning no icon, for null or invalid types. MyCard children are not resolved
     * through their parent here, so they get the generic icon from default.
     */
    public static int getIconResId(PayChannelType type) {
        if (type == null || !type.isValid()) {
            return 0;
        }

        switch (type) {
            case GOOGLE_PLAY:
                return R.drawable.hg_sdk_icon_pay_google;
            case HMS:
                return R.drawable.hg_sdk_icon_pay_hms;
            case VIVO:
                return R.drawable.hg_sdk_icon_pay_vivo;
            case OPPO:
                return R.drawable.hg_sdk_icon_pay_oppo;
            case MYCARD:
                return R.drawable.hg_sdk_icon_pay_mycard;
            case ONE_STORE:
                return R.drawable.hg_sdk_icon_pay_onestore;
            case BAZAAR:
                return R.drawable.hg_sdk_icon_pay_bazaar;
            case MTS_PAY:
                return R.drawable.hg_sdk_icon_pay_mts;
            case TAPTAP_PAY:
                return R.drawable.hg_sdk_icon_pay_taptap;
            case RUSTORE_PAY:
                return R.drawable.hg_sdk_icon_pay_rustore;
            case MORE:
            case WEB_PAY:
                return R.drawable.hg_sdk_icon_pay_more;
            default:
                return R.drawable.hg_sdk_icon_pay_more;
        }
    }

    /**
     * forceAvailable skips the null and validity check. payType 1 also requires typeOneEnabled;
     * any other payType is allowed once the first check passes.
     */
    public static boolean isPayAllowed(int payType, PayItem payItem) {
        PayChannelType type = payItem.getChannel();
        // The empty branch is the pass case; the else branch logs the reason and rejects.
        if (payItem.webPayType || type != null && type.isValid()) {

        } else {
            if (type == null) Log.i("hgsdk", "payType==null");
            else if (!type.isValid()) Log.i("hgsdk", "payType.isValid()==false");
            return false;
        }

        if (payType == 1) {
            return payItem.showOnWifi;
        }
        return true;
    }

    /**
     * Needs a non-null channel and a login result in Global. Keys whose values are null are still
     * put into the map.
     */
    public static HashMap<String, Object> buildOrderParams(PayItem payItem, OrderInfo info) {
        PayChannelType type = payItem.getChannel();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());
        params.put("customMsg", info.getCustomMsg());
        params.put("cpOrder", info.getCpOrder());
        params.put("roleId", info.getRoleId());
        params.put("serverId", info.getServerId());
        params.put("roleName", info.getRoleName());
        params.put("serverName", info.getServerName());
        params.put("goodsId", info.getGoodsId());
        params.put("callbackUrl", info.getCallbackUrl());
        params.put("userRegion", GoogleUtil.getUserBillingCountryCode());

        // refundFixOrderId is sent only for accounts flagged as fix-order accounts.
        if (Global.getInstance().getLoginResult().isFixOrderAccount()){
            params.put("refundFixOrderId", Global.getInstance().getRefundFixOrderId());
        }

        switch (type) {
            case WEB_PAY:
                params.put("payId", payItem.payId);
                String paySubType = payItem.paySubType;
                // paySubType is left out entirely when empty, rather than sent as an empty string.
                if (!TextUtils.isEmpty(paySubType)) {
                    params.put("paySubType", paySubType);
                }
                break;

            case MORE:
                // MORE always sends this fixed payId, while WEB_PAY takes it from the item.
                params.put("payId", "18");
                break;

            default:
                break;
        }

        // Only channels whose parent is MYCARD send their own type code under "type".
        PayChannelType pt = type.getParent();
        if (pt != null) {
            switch (pt) {
                case MYCARD:
                    params.put("type", type.getType());
                    break;
                default:
            }
        }
        return params;
    }

    /**
     * Matching is exact and case-sensitive, and unknown codes come back unchanged. For example,
     * "KRW" gives "원", while "krw" and "EUR" are returned as is. A null argument throws.
     */
    public static String getCurrencySymbol(String sourceSymbol){
        if(sourceSymbol.equals("KRW")){
            return "원";
        }
        else if(sourceSymbol.equals("TWD")){
            return "臺幣";
        }
        else if(sourceSymbol.equals("THB")){
            return "บาท";
        }
        else if(sourceSymbol.equals("HKD")){
            return "港幣";
        }
        else if(sourceSymbol.equals("USD")){
            return "$";
        }
        else{
            return sourceSymbol;
        }
    }
}
