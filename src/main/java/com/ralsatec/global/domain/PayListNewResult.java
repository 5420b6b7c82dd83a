/*
 * Turns a pay-method list response into PayItem channels, pay regions, a web pay URL and optional
 * help text, and can write them back to JSON. parseJson keeps the incoming object in originJson.
 * It adds each parsed PayItem to mPayChannelList and also to either the direct list or the more
 * list, so the same instances are shared across lists. genSupportPayList filters mPayChannelList
 * by channel state and connection type, and drops the rejected items from the two sub-lists.
 * buildJson returns originJson whenever it is set, so those removals show in its output only when
 * originJson is null.
 */
package com.ralsatec.global.domain;

import android.content.Context;
import android.text.TextUtils;

import com.ralsatec.global.cache.NetworkUtils;
import com.ralsatec.global.pay.ItemInfo;
import com.ralsatec.global.pay.PayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayListNewResult extends Result {

    protected static final String K_IP_REGION = "ipRegion";
    protected static final String K_PAY_TYPE_LIST = "paytypeList";
    protected static final String K_MORE_PAY_TYPE_LIST = "morePaytypeList";
    protected static final String K_REGION_LIST = "regionList";
    protected static final String K_PAYDETAINMENTCONF = "payDetainmentConf";
    protected static final String K_WEBURL = "url";
    protected static final String K_HELP_TYPE = "type";
    protected static final String K_HELP_INFO = "content";
    protected static final String K_REGIONS = "regions";

    /**
     * Filled from "url" through optString, so it is an empty string rather than null when the key
     * is missing.
     */
    public String mWebPayUrl;
    public String mHelpType;
    public String mHelpInfo;
    public List<ItemInfo> mPayRegionList = new ArrayList<ItemInfo>();
    public ItemInfo mIpPayRegion;
    public List<PayItem> mPayChannelList = new ArrayList<PayItem>();

    /**
     * Direct and more channels are kept apart so that buildJson can write them under their two
     * keys; both are subsets of mPayChannelList.
     */
    private final List<PayItem> mDirectPayChannelList = new ArrayList<PayItem>();
    private final List<PayItem> mMorePayChannelList = new ArrayList<PayItem>();

    /**
     * The raw response stored by parseJson. While it is non-null, buildJson and toString return it
     * unchanged.
     */
    public JSONObject originJson;

    /**
     * Returns originJson if it is present. Otherwise it builds an object with the keys parseJson
     * reads, except that payDetainmentConf is written as a nested object instead of as text.
     */
    public JSONObject buildJson() throws JSONException {
        if(originJson != null) {
            return originJson;
        }
        JSONObject json = new JSONObject();
        JSONArray channels = new JSONArray();
        for(PayItem item : mDirectPayChannelList) {
            channels.put(item.toJson());
        }
        JSONArray moreChannels = new JSONArray();
        for(PayItem item : mMorePayChannelList) {
            moreChannels.put(item.toJson());
        }

        JSONObject regionList = new JSONObject();
        if (mIpPayRegion != null) {
            regionList.put(K_IP_REGION, mIpPayRegion.toJson());
        }
        // "regions" is written even when the list is empty, giving e.g. {"regions":[]}; only a
        // null list leaves it out.
        if (mPayRegionList != null) {
            JSONArray regions = new JSONArray();
            for (ItemInfo itemInfo : mPayRegionList) {
                regions.put(itemInfo.toJson());
            }
            regionList.put(K_REGIONS, regions);
        }

        // The help block is left out when mHelpInfo is null or empty, even if mHelpType is set.
        if (!TextUtils.isEmpty(mHelpInfo)) {
            JSONObject payHelpJson = new JSONObject();
            payHelpJson.put(K_HELP_TYPE, mHelpType);
            payHelpJson.put(K_HELP_INFO, mHelpInfo);
            json.put(K_PAYDETAINMENTCONF, payHelpJson);
        }
        // put with a null value removes the key, so a null mWebPayUrl leaves "url" out of the
        // result.
        json.put(K_WEBURL, mWebPayUrl);
        json.put(K_PAY_TYPE_LIST, channels);
        json.put(K_MORE_PAY_TYPE_LIST, moreChannels);
        json.put(K_REGION_LIST, regionList);
        return json;
    }

    /**
     * Returns the channels usable now: those whose channel is enabled and whose matches accepts
     * the current connection type from NetworkUtils. Rejected items are removed from the direct
     * and more lists but stay in mPayChannelList, so a later call checks all of them again, e.g.
     * after the connection type changes.
     */
    public List<PayItem> genSupportPayList(Context context){
        int networkType = NetworkUtils.getConnectionType(context);
        List<PayItem> payItemList = new ArrayList<>();
        for(PayItem payItem : mPayChannelList) {
            if(payItem.getChannel().isEnabled() && payItem.matches(networkType)) {
                payItemList.add(payItem);
            }else{
                mDirectPayChannelList.remove(payItem);
                mMorePayChannelList.remove(payItem);
            }
        }
        return payItemList;
    }

    @Override
    public void parseJson(JSONObject json) {
        // Stored before anything else, so buildJson returns the response exactly as received.
        originJson = json;
        super.parseJson(json);
        JSONArray payTypeList;
        mWebPayUrl = json.optString(K_WEBURL);
        // The lists are appended to and never cleared. Parsing a second response into the same
        // instance adds its channels after the first ones.
        payTypeList = json.optJSONArray(K_PAY_TYPE_LIST);
        if (payTypeList != null) {
            int length = payTypeList.length();
            PayItem itemInfo;
            for(int index = 0; index < length; index++) {
                itemInfo = new PayItem();
                // optJSONObject gives null for an element that is not an object, and that null is
                // passed straight to fromJson.
                itemInfo.fromJson(payTypeList.optJSONObject(index));
                mPayChannelList.add(itemInfo);
                mDirectPayChannelList.add(itemInfo);
            }
        }
        payTypeList = json.optJSONArray(K_MORE_PAY_TYPE_LIST);
        if (payTypeList != null) {
            int length = payTypeList.length();
            PayItem itemInfo;
            for(int index = 0; index < length; index++) {
                itemInfo = new PayItem();
                itemInfo.fromJson(payTypeList.optJSONObject(index));
                mPayChannelList.add(itemInfo);
                mMorePayChannelList.add(itemInfo);
            }
        }

        JSONObject regionList = json.optJSONObject(K_REGION_LIST);
        if (regionList != null) {
            JSONObject item = regionList.optJSONObject(K_IP_REGION);
            if (item != null) {
                mIpPayRegion = new ItemInfo();
                mIpPayRegion.fromJson(item);
            }
            JSONArray regions = regionList.optJSONArray(K_REGIONS);
            if (regions != null) {
                int length = regions.length();
                for (int i = 0; i < length; i++) {
                    ItemInfo itemInfo = new ItemInfo();
                    itemInfo.fromJson(regions.optJSONObject(i));
                    mPayRegionList.add(itemInfo);
                }
            }
        }

        // The value is taken as text and parsed again. A failure is printed and leaves mHelpType
        // and mHelpInfo unchanged.
        String payDetaimentConf= json.optString(K_PAYDETAINMENTCONF);
        if (!TextUtils.isEmpty(payDetaimentConf)) {
            try {
                // The parameter is reused for the nested object. originJson already points at the
                // outer object, so it is not affected.
                json = new JSONObject(payDetaimentConf);
                mHelpType = json.optString(K_HELP_TYPE);
                mHelpInfo = json.optString(K_HELP_INFO);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        try {
            // Any failure while building yields an empty string instead of an exception.
            return buildJson().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
