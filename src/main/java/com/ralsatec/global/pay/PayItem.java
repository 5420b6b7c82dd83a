/*
 * Holds one payment option read from JSON. fromJson fills the public fields, derives the channel
 * from payId and webPayType and picks a display name, while toJson writes the fields back out and
 * toString prints them after the type name. Two items are equal by payConfId when the compared
 * item has one, and otherwise by payId, propId, price, propName, currency and paySubType. matches
 * asks PayHelper whether the option is allowed on a network type, and getPayItem returns the item
 * itself, so single items and groups can be handled alike.
 */
package com.ralsatec.global.pay;

import android.text.TextUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PayItem {

    public String getTypeName() {
        return "paylist";
    }

    public int payId;
    public int propId;
    public String propName;
    public String goodsId;
    public Double price;
    public String currency;
    public boolean showOnWifi;
    public String displayName;
    public String paySubType;
    public String payAlias;
    public boolean webPayType;
    public String regionCode;
    public int sort;
    public String icon;
    public int subscribe;
    public int payConfId;
    public String label;

    /**
     * Set by fromJson or setChannel and null until then; PayGroup reads it directly.
     */
    protected PayChannelType channel;
    public PayItem() {

    }
    public PayChannelType getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof PayItem) {
            PayItem item = (PayItem)obj;
            // Only the argument's payConfId is tested for zero: when this.payConfId is 5 and the
            // other's is 0, the field comparison is used, while the reverse call compares
            // payConfId.
            if (item.payConfId != 0) {
                return item.payConfId == this.payConfId;
            }
            else {
                return item.payId == payId && item.propId == propId
                        && Objects.equals(item.price, price)
                        && Objects.equals(item.propName, propName)
                        && Objects.equals(item.currency, currency)
                        && Objects.equals(item.paySubType, paySubType);
            }

        }
        else {
            return super.equals(obj);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("payId", payId);
        json.put("propId", propId);
        json.put("propName", propName);
        json.put("goodsId", goodsId);
        json.put("price", price);
        json.put("currency", currency);
        // showOnWifi goes out as 1 or 0, which is how fromJson reads it back, while webPayType
        // stays a boolean; displayName is neither written here nor read by fromJson.
        json.put("showOnWifi", showOnWifi ? 1 : 0);
        json.put("paySubType", paySubType);
        json.put("payAlias", payAlias);
        json.put("webPayType", webPayType);
        json.put("regionCode", regionCode);
        json.put("sort", sort);
        json.put("icon", icon);
        json.put("subscribe", subscribe);
        json.put("payConfId", payConfId);
        json.put("label", label);
        return json;
    }

    @Override
    public String toString() {
        try {
            return getTypeName() + ":\n" + toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
        }
        return getTypeName();
    }

    public void fromJson(JSONObject json) {
        if (json != null) {
            // A missing payId becomes -1, while the other int fields default to 0.
            payId = json.optInt("payId", -1);
            propId = json.optInt("propId", 0);
            propName = json.optString("propName", "");
            goodsId = json.optString("goodsId", "");
            // Double.MIN_VALUE marks a missing price and is turned into null, so toJson later
            // writes no price key for such an item.
            price = json.optDouble("price", Double.MIN_VALUE);
            if (Double.MIN_VALUE == price) {
                price = null;
            }
            currency = json.optString("currency", "");
            showOnWifi = json.optInt("showOnWifi", 0) == 1;
            webPayType = json.optBoolean("webPayType", false);
            // paySubType alone defaults to null rather than an empty string, which matters to the
            // field comparison in equals.
            paySubType = json.optString("paySubType", null);
            payAlias = json.optString("payAlias", "");
            regionCode = json.optString("regionCode", "");
            sort = json.optInt("sort", 0);
            icon = json.optString("icon", "");
            subscribe = json.optInt("subscribe", 0);
            payConfId = json.optInt("payConfId", 0);
            label = json.optString("label", "");
            channel = PayChannelType.fromPayId(payId, webPayType);
            // An existing displayName is kept; otherwise a web pay channel uses a non-empty
            // payAlias, and any other channel uses its own display name if it has one.
            if (displayName == null) {
                if (channel == PayChannelType.WEB_PAY && !TextUtils.isEmpty(payAlias)) {
                    displayName = payAlias;
                }
                else if (channel.hasDisplayName()) {
                    displayName = channel.getDisplayName();
                }
            }
        }
    }

    public void setChannel(PayChannelType type) {
        channel = type;
    }

    public boolean matches(int networkType) {
        return PayHelper.isPayAllowed(networkType, this);
    }

    public PayItem getPayItem() {
        return this;
    }
}
