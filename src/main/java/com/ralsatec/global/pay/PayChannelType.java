package com.ralsatec.global.pay;

/**
 * The pay channels a pay list item can stand for. Store channels use the pay id of their
 * ThirdChannel; WEB_PAY is any item that the server marks as webPayType. The MyCard children share
 * the MyCard order endpoint and send their own type code, and are listed as one group.
 */
public enum PayChannelType {
    UNKNOWN(-1, "unknown", null, null, null),
    GOOGLE_PLAY(2, "google", "Google Play", null, null),
    HMS(6, "hms", "Huawei", null, null),
    VIVO(7, "vivo", "vivo", null, null),
    ONE_STORE(9, "onestore", "ONE store", null, null),
    OPPO(14, "oppo", "OPPO", null, null),
    BAZAAR(15, "bazaar", "Bazaar", null, null),
    MORE(18, "more", null, null, null),
    MTS_PAY(33, "mts", "MTS", null, null),
    TAPTAP_PAY(34, "taptap", "TapTap", null, null),
    RUSTORE_PAY(35, "rustore", "RuStore", null, null),
    SAMSUNG_PAY(36, "samsung", "Samsung", null, null),
    APTOIDE_PAY(38, "aptoide", "Aptoide", null, null),
    WEB_PAY(0, "web", null, null, null),
    MYCARD(3, "mycard", "MyCard", null, null),
    MYCARDBILLING_ZH839(40, "mycard_billing_zh839", "MyCard ZH839", MYCARD, "BILLING_ZH839"),
    MYCARDBILLING_SNDH(41, "mycard_billing_sndh", "MyCard SNDH", MYCARD, "BILLING_SNDH"),
    MYCARDBILLING_TGD(42, "mycard_billing_tgd", "MyCard TGD", MYCARD, "BILLING_TGD"),
    MYCARDBILLING_YT(43, "mycard_billing_yt", "MyCard YT", MYCARD, "BILLING_YT"),
    MYCARDBILLING_WB(44, "mycard_billing_wb", "MyCard WB", MYCARD, "BILLING_WB"),
    MYCARDBILLING_YC(45, "mycard_billing_yc", "MyCard YC", MYCARD, "BILLING_YC"),
    MYCARDPOINT(46, "mycard_point", "MyCard Point", MYCARD, "POINT"),
    MYCARDINGAME(47, "mycard_ingame", "MyCard In-game", MYCARD, "INGAME");

    private final int payId;
    private final String tag;
    private final String displayName;
    private final PayChannelType parent;
    private final String type;

    PayChannelType(int payId, String tag, String displayName, PayChannelType parent, String type) {
        this.payId = payId;
        this.tag = tag;
        this.displayName = displayName;
        this.parent = parent;
        this.type = type;
    }

    /**
     * A web pay item is WEB_PAY whatever its id; an unknown id gives UNKNOWN, never null.
     */
    public static PayChannelType fromPayId(int payId, boolean webPayType) {
        if (webPayType) {
            return WEB_PAY;
        }
        for (PayChannelType type : values()) {
            if (type.payId == payId && type != WEB_PAY) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getPayId() {
        return payId;
    }

    public String getTag() {
        return tag;
    }

    public String getTypeName() {
        return tag;
    }

    public String getMethodName() {
        return tag;
    }

    public String getName() {
        return displayName == null ? tag : displayName;
    }

    public boolean isValid() {
        return this != UNKNOWN;
    }

    public boolean isEnabled() {
        return isValid();
    }

    public boolean isAvailable() {
        return isValid();
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public PayChannelType getParent() {
        return parent;
    }

    /** The MyCard sub-type code sent as the order's "type"; null for other channels. */
    public String getType() {
        return type;
    }

    /** The channel under which items are listed together, or null when listed alone. */
    public PayChannelType getGroupType() {
        return parent;
    }
}
