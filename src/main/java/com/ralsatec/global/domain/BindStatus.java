/*
 * parseJson keeps the answer's whole JSON and reads the push agreements from "pushAgr". It then
 * walks the parallel PLAT_KEYS and PLAT_IDS arrays and writes each platform's bind flag and
 * nickname into the static allPlatBindStats entry with the matching id. That static list is
 * created once with one entry per id plus the SUID + password entry. Every BindStatus parse
 * updates the same objects, and the last parse wins. findPlatWithId and existBoundPlat read that
 * shared list. The instance getters read fields straight from the stored JSON.
 */
package com.ralsatec.global.domain;

import com.ralsatec.global.bean.PlatBindInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the bind state query: per platform "<plat>Bind" (1 = bound) and "<plat>NickName", the
 * mail bind, the password state and the push agreements. Each answer also refreshes the shared
 * per-platform list that the account centre draws (platId = ThirdChannel value; 6 is SUID + password).
 */
public class BindStatus extends Result {
    /**
     * PLAT_KEYS and PLAT_IDS are matched by index, so both must keep the same length and order.
     * For example, index 3 pairs "fb" with id 1.
     */
    private static final String[] PLAT_KEYS = {"google", "playGame", "vk", "fb", "twitter", "line", "hms", "oppo", "gameWith", "emailLogin"};
    private static final int[] PLAT_IDS = {2, 21, 30, 1, 5, 8, 10, 11, 12, 16};
    private static final int SUID_PSD_PLAT_ID = 6;

    /**
     * Public, static and mutable. Entries are never added or removed after class loading, only
     * updated.
     */
    public static final List<PlatBindInfo> allPlatBindStats = new ArrayList<>();

    static {
        for (int platId : PLAT_IDS) {
            allPlatBindStats.add(new PlatBindInfo(platId));
        }
        // The SUID + password entry is added after the others. parseJson never writes to it.
        allPlatBindStats.add(new PlatBindInfo(SUID_PSD_PLAT_ID));
    }

    /**
     * Starts as an empty object, so the getters return 0 or "" before any parse.
     */
    private JSONObject json = new JSONObject();
    private PushProtocolResult pushProtocolResult = new PushProtocolResult();

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        this.json = json;
        pushProtocolResult = PushProtocolResult.parseJson(json.optJSONArray("pushAgr"));
        // Example for i = 3: the entry with id 1 gets hasBind from "fbBind" == 1 and its nickname
        // from "fbNickName".
        for (int i = 0; i < PLAT_KEYS.length; i++) {
            // This is never null here, because the static block added one entry for every id in
            // PLAT_IDS.
            PlatBindInfo info = findPlatWithId(PLAT_IDS[i]);
            // optInt gives 0 for a missing or non-numeric value, so an absent key counts as not
            // bound.
            info.setHasBind(json.optInt(PLAT_KEYS[i] + "Bind") == 1);
            info.setNickName(json.optString(PLAT_KEYS[i] + "NickName"));
        }
    }

    /**
     * A linear search over the shared list. An id with no entry returns null.
     */
    public static PlatBindInfo findPlatWithId(int platId) {
        for (PlatBindInfo info : allPlatBindStats) {
            if (info.getPlatId() == platId) {
                return info;
            }
        }
        return null;
    }

    /** Whether any login platform (SUID + password aside) is bound to the account. */
    public static boolean existBoundPlat() {
        for (PlatBindInfo info : allPlatBindStats) {
            if (info.getPlatId() != SUID_PSD_PLAT_ID && info.isHasBind()) {
                return true;
            }
        }
        return false;
    }

    public PushProtocolResult getPushProtocolResult() {
        return pushProtocolResult;
    }

    public int getMailBind() {
        // Each getter reads from the stored JSON on every call. A missing key gives 0 for ints and
        // "" for strings.
        return json.optInt("mailBind");
    }

    public String getMailNickName() {
        return json.optString("mailNickName");
    }

    /** "1" when the bound mail may be changed, else the reason shown to the player. */
    public String getMailChangeBind() {
        return json.optString("mailChangeBind");
    }

    public int getPwdStatus() {
        return json.optInt("pwdStatus");
    }

    public int getGoogleBind() {
        return json.optInt("googleBind");
    }

    public String getGoogleNickName() {
        return json.optString("googleNickName");
    }

    public int getPlayGameBind() {
        return json.optInt("playGameBind");
    }

    public String getPlayGameNickName() {
        return json.optString("playGameNickName");
    }

    public int getVkBind() {
        return json.optInt("vkBind");
    }

    public String getVkNickName() {
        return json.optString("vkNickName");
    }

    public int getFbBind() {
        return json.optInt("fbBind");
    }

    public String getFbNickName() {
        return json.optString("fbNickName");
    }

    public int getTwitterBind() {
        return json.optInt("twitterBind");
    }

    public String getTwitterNickName() {
        return json.optString("twitterNickName");
    }

    public int getLineBind() {
        return json.optInt("lineBind");
    }

    public String getLineNickName() {
        return json.optString("lineNickName");
    }

    public int getHmsBind() {
        return json.optInt("hmsBind");
    }

    public String getHmsNickName() {
        return json.optString("hmsNickName");
    }

    public int getOppoBind() {
        return json.optInt("oppoBind");
    }

    public String getOppoNickName() {
        return json.optString("oppoNickName");
    }

    public int getGameWithBind() {
        return json.optInt("gameWithBind");
    }

    public String getGameWithNickName() {
        return json.optString("gameWithNickName");
    }

    public int getEmailLoginBind() {
        return json.optInt("emailLoginBind");
    }

    public String getEmailLoginNickName() {
        return json.optString("emailLoginNickName");
    }
}
