/*
 * Reads an array of PayItem channels and optional help text from a pay-type response, and prints
 * the channels as a JSON array through toString. parseJson hands the object to Result.parseJson
 * first, then fills mPayChannels and the help fields.
 */
package com.ralsatec.global.domain;

import android.text.TextUtils;

import com.ralsatec.global.pay.PayItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayListResult extends Result {

    protected static final String K_PAYTYPELIST = "paytypeList";
    protected static final String K_PAYDETAINMENTCONF = "payDetainmentConf";
    protected static final String K_HELP_TYPE = "type";
    protected static final String K_HELP_INFO = "content";

    public PayItem[] mPayChannels;
    public String mHelpType;
    public String mHelpInfo;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);

        JSONArray info = json.optJSONArray(K_PAYTYPELIST);
        if (info == null || info.length() == 0) {
            // A missing "paytypeList" and an empty one both give null rather than an empty array,
            // so callers must check for null.
            mPayChannels = null;
        } else {
            mPayChannels = new PayItem[info.length()];
            for (int i = 0, size = info.length(); i < size; i++) {
                mPayChannels[i] = new PayItem();
                mPayChannels[i].fromJson(info.optJSONObject(i));
            }
        }
        // Taken as text and parsed again. Malformed content is printed and the previous help
        // values stay.
        String payDetainmentConf = json.optString(K_PAYDETAINMENTCONF);
        if (!TextUtils.isEmpty(payDetainmentConf)) {
            try {
                JSONObject jobj = new JSONObject(payDetainmentConf);
                mHelpType = jobj.optString(K_HELP_TYPE);
                mHelpInfo = jobj.optString(K_HELP_INFO);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        String value = "";
        // With no channels the result is "", not "[]". If a toJson call throws, the items
        // converted before it are still returned.
        if (mPayChannels != null) {
            JSONArray jsonArray = new JSONArray();
            try {
                for (PayItem payChannel : mPayChannels) {
                    jsonArray.put(payChannel.toJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            value = jsonArray.toString();
        }
        return value;
    }
}
