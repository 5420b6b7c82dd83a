/*
 * Turns the device list answer into LoginDeviceItem objects: parseJson lets Result read its
 * fields, then builds a fresh list from the "dataList" array, and LoginDeviceItem.create maps each
 * entry, turning its numeric plat into a PlatType.
 */
package com.ralsatec.global.bean;

import com.ralsatec.global.domain.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices the account has logged in on (answer of the device list request, "dataList").
 */
public class AccountCenterLoginDevices extends Result {
    public List<LoginDeviceItem> dataList = new ArrayList<>();

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // A fresh list each call, so parsing twice does not pile up items; a missing or non-array
        // "dataList" leaves it empty.
        dataList = new ArrayList<>();
        JSONArray list = json.optJSONArray("dataList");
        for (int i = 0; list != null && i < list.length(); i++) {
            dataList.add(LoginDeviceItem.create(list.optJSONObject(i)));
        }
    }

    public static class LoginDeviceItem {
        /** The platform of a device, from the request's "plat" value (0 Android, 1 iOS, 2 PC). */
        public enum PlatType {
            /**
             * Order matters: create maps plat by ordinal, so 0, 1 and 2 become ANDROID, IOS and
             * PC, and UNKNOWN must stay last.
             */
            ANDROID("Android"), IOS("iOS"), PC("PC"), UNKNOWN("");

            private final String plat;

            PlatType(String plat) {
                this.plat = plat;
            }

            public String getPlat() {
                return plat;
            }
        }

        public String id;
        public String deviceId;
        public String model;
        public String ip;
        public String regionCode;
        public long timestamp;
        public PlatType platType = PlatType.UNKNOWN;
        /**
         * Not read from the JSON; both start false and are left for other code to set.
         */
        public boolean checked;
        public boolean isCurLoginDevice;

        static LoginDeviceItem create(JSONObject json) {
            LoginDeviceItem item = new LoginDeviceItem();
            item.id = json.optString("id");
            item.deviceId = json.optString("deviceId");
            item.model = json.optString("model");
            item.ip = json.optString("ip");
            item.regionCode = json.optString("regionCode");
            item.timestamp = json.optLong("timestamp");
            int plat = json.optInt("plat", -1);
            // Accepts 0 to UNKNOWN.ordinal() - 1, here 0..2; a missing plat (default -1) or a
            // value such as 3 becomes UNKNOWN.
            item.platType = plat >= 0 && plat < PlatType.UNKNOWN.ordinal() ? PlatType.values()[plat] : PlatType.UNKNOWN;
            return item;
        }
    }
}
