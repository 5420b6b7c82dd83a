/*
 * Static helpers that turn a payment channel's PayType into what the charge flow needs. They
 * decide whether the channel may be offered, build the order request parameters, and pick the icon
 * resource and a display label for a currency. They also choose the ChargeResult class to parse
 * the response into and the ChargeAction to send. Types outside the explicit cases are resolved
 * through their parent type, or through themselves when they have none, so sub-types of MY_CARD
 * share its handling.
 */
package com.ralsatec.global.third.pay;

import android.text.TextUtils;
import android.util.Log;

import com.flatten.hierarchy.api.PayActions.ChargeAction;
import com.flatten.hierarchy.result.ChargeResult;
import com.flatten.hierarchy.result.MyCardChargeResult;
import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.R;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.global.Global;

import java.util.HashMap;

public class PayTypeHelper {
    /**
     * Web-pay channels skip the PayType check, and other channels need a non-null type whose
     * isValid is true. After that, code 1 defers to showOnWifi and any other code accepts.
     * Example: a valid native channel with code 1 and showOnWifi false returns false.
     */
    public static boolean isValid(int code, PayChannel item) {
        PayType payType = item.getType();
        if (!item.webPayType) {
            if (payType == null || !payType.isValid()) {
                if (payType == null) {
                    Log.i("hgsdk", "payType==null");
                } else if (!payType.isValid()) {
                    Log.i("hgsdk", "payType.isValid()==false");
                }
                return false;
            }
        }
        if (code == 1) {
            return item.showOnWifi;
        }
        return true;
    }

    /**
     * payType must be non-null, because switching on a null enum throws NullPointerException. The
     * common order fields and the access token are always included, and some types add extra
     * fields on top.
     */
    public static HashMap<String, Object> getRequestParams(PayChannel payChannel, OrderInfo orderInfo) {
        PayType payType = payChannel.getType();

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Requires a completed login, since the token is read from the login result held by
        // Global.
        params.put("accessToken", Global.getInstance().getLoginResult().getAccessToken());

        params.put("customMsg", orderInfo.getCustomMsg());
        params.put("cpOrder", orderInfo.getCpOrder());
        params.put("roleId", orderInfo.getRoleId());
        params.put("serverId", orderInfo.getServerId());
        params.put("roleName", orderInfo.getRoleName());
        params.put("serverName", orderInfo.getServerName());
        params.put("goodsId", orderInfo.getGoodsId());
        params.put("callbackUrl", orderInfo.getCallbackUrl());

        // Only MORE adds the channel's payId, and it adds paySubType only when that is non-empty.
        switch (payType) {
            case MORE:
                params.put("payId", payChannel.payId);
                String paySubType = payChannel.paySubType;
                if (!TextUtils.isEmpty(paySubType)) {
                    params.put("paySubType", paySubType);
                }
                break;
        }

        PayType parent = payType.getParent();
        if (parent != null) {
            // Sub-types whose parent is MY_CARD also send their own type value under "type".
            switch (parent) {
                case MY_CARD:
                    params.put("type", payType.getType());
                    break;

            }
        }

        return params;
    }

    /**
     * Returns 0 for a null or invalid type, so callers must treat 0 as no icon. Valid types
     * without a listed case get the generic "more" icon.
     */
    public static int getPayTypeIcon(PayType payType) {
        int payIcon = 0;
        if (payType != null && payType.isValid()) {
            switch (payType) {
                case GOOGLE_PLAY:
                    payIcon = R.drawable.hg_sdk_icon_pay_google;
                    break;
                case HMS:
                    payIcon = R.drawable.hg_sdk_icon_pay_hms;
                    break;
                case VIVO:
                    payIcon = R.drawable.hg_sdk_icon_pay_vivo;
                    break;
                case OPPO:
                    payIcon = R.drawable.hg_sdk_icon_pay_oppo;
                    break;
                case MY_CARD:
                    payIcon = R.drawable.hg_sdk_icon_pay_mycard;
                    break;
                case ONE_STORE:
                    payIcon = R.drawable.hg_sdk_icon_pay_onestore;
                    break;
                case BAZAAR:
                    payIcon = R.drawable.hg_sdk_icon_pay_bazaar;
                    break;
                case MTS_PAY:
                    payIcon = R.drawable.hg_sdk_icon_pay_mts;
                    break;
                case TAPTAP_PAY:
                    payIcon = R.drawable.hg_sdk_icon_pay_taptap;
                    break;
                case RUSTORE_PAY:
                    payIcon = R.drawable.hg_sdk_icon_pay_rustore;
                    break;
                default:
                    payIcon = R.drawable.hg_sdk_icon_pay_more;
                    break;
            }
        }
        return payIcon;
    }

    /**
     * Maps five currency codes to a local label, for example "USD" to "$". Any other code comes
     * back unchanged. currency must be non-null, since equals is called on it.
     */
    public static String getCurrencyName(String currency) {
        if (currency.equals("KRW")) {
            currency = "원";
        } else if (currency.equals("TWD")) {
            currency = "臺幣";
        } else if (currency.equals("THB")) {
            currency = "บาท";
        } else if (currency.equals("HKD")) {
            currency = "港幣";
        } else if (currency.equals("USD")) {
            currency = "$";
        }
        return currency;
    }

    /**
     * Each listed store type, plus WEB_PAY and MORE, parses into OrderResult. Any other type is
     * resolved by its parent, or by itself when it has no parent.
     */
    public static Class<? extends ChargeResult> getChargeResultClass(PayType payType) {
        Class<? extends ChargeResult> chargeResultClass = null;
        switch (payType) {
            case GOOGLE_PLAY:
                chargeResultClass = OrderResult.class;
                break;
            case TAPTAP_PAY:
                chargeResultClass = OrderResult.class;
                break;
            case RUSTORE_PAY:
                chargeResultClass = OrderResult.class;
                break;
            case HMS:
                chargeResultClass = OrderResult.class;
                break;
            case MTS_PAY:
                chargeResultClass = OrderResult.class;
                break;
            case VIVO:
                chargeResultClass = OrderResult.class;
                break;
            case OPPO:
                chargeResultClass = OrderResult.class;
                break;
            case BAZAAR:
                chargeResultClass = OrderResult.class;
                break;
            case ONE_STORE:
                chargeResultClass = OrderResult.class;
                break;
            case SAMSUNG:
                chargeResultClass = OrderResult.class;
                break;
            case APTOIDE:
                chargeResultClass = OrderResult.class;
                break;
            case WEB_PAY:
            case MORE:
                chargeResultClass = OrderResult.class;
                break;
            default:
                // A type with no parent is matched as itself, so MY_CARD and any sub-type whose
                // parent is MY_CARD yield MyCardChargeResult. Every other unlisted type yields the
                // base ChargeResult.
                PayType parent = payType.getParent();
                if (parent == null) {
                    parent = payType;
                }
                switch (parent) {
                    case MY_CARD:
                        chargeResultClass = MyCardChargeResult.class;
                        break;
                    default:
                        chargeResultClass = ChargeResult.class;
                        break;
                }
                break;
        }
        return chargeResultClass;
    }

    /**
     * Uses the same dispatch as getChargeResultClass, for example SAMSUNG gives PAY_ORDER_SAMSUNG.
     * The default branch only covers the MY_CARD family, so any other unlisted type returns null
     * and callers must handle that.
     */
    public static ChargeAction getChargeAction(PayType payType) {
        ChargeAction chargeAction = null;
        switch (payType) {
            case WEB_PAY:
            case MORE:
                chargeAction = ChargeAction.PAY_MORE;
                break;
            case GOOGLE_PLAY:
                chargeAction = ChargeAction.PAY_ORDER;
                break;
            case TAPTAP_PAY:
                chargeAction = ChargeAction.PAY_ORDER_TAPTAP;
                break;
            case RUSTORE_PAY:
                chargeAction = ChargeAction.PAY_ORDER_RUSTORE;
                break;
            case HMS:
                chargeAction = ChargeAction.PAY_ORDER_HMS;
                break;
            case MTS_PAY:
                chargeAction = ChargeAction.PAY_ORDER_MTS;
                break;
            case VIVO:
                chargeAction = ChargeAction.PAY_ORDER_VIVO;
                break;
            case OPPO:
                chargeAction = ChargeAction.PAY_ORDER_OPPO;
                break;

            case ONE_STORE:
                chargeAction = ChargeAction.PAY_ORDER_ONE_STORE;
                break;
            case BAZAAR:
                chargeAction = ChargeAction.PAY_ORDER_BAZAAR;
                break;
            case SAMSUNG:
                chargeAction = ChargeAction.PAY_ORDER_SAMSUNG;
                break;
            case APTOIDE:
                chargeAction = ChargeAction.PAY_ORDER_APTOIDE;
                break;

            default:
                PayType parent = payType.getParent();
                if (parent == null) {
                    parent = payType;
                }
                switch (parent) {
                    case MY_CARD:
                        chargeAction = ChargeAction.PAY_ORDER_MYCARD;
                        break;
                }
                break;
        }
        return chargeAction;
    }
}
