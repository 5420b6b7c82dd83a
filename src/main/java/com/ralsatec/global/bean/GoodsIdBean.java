package com.ralsatec.global.bean;

/** A game product id and the Google Play product id it is sold under. */
public class GoodsIdBean {
    private String gameGoodsId;
    private String googleGoodsId;

    public GoodsIdBean(String gameGoodsId, String googleGoodsId) {
        this.gameGoodsId = gameGoodsId;
        this.googleGoodsId = googleGoodsId;
    }

    public String getGameGoodsId() {
        return gameGoodsId;
    }

    public String getGoogleGoodsId() {
        return googleGoodsId;
    }
}
