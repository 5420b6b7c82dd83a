package com.ralsatec.global.bean;

/**
 * The region and pay id of the player's last chosen pay type, sent with the next pay list request.
 */
public class LastPayTypeInfo {
    private final String payRegion;
    private final int payType;

    public LastPayTypeInfo(String payRegion, int payType) {
        this.payRegion = payRegion;
        this.payType = payType;
    }

    public String getPayRegion() {
        return payRegion;
    }

    public int getPayType() {
        return payType;
    }
}
