/*
 * A plain mutable holder for one store product: the game's goods id paired with its Google goods
 * id, the price text with its currency, a numeric amount, and the title, description and type.
 * Each setter stores its value as given and each getter returns it unchanged, with no check or
 * conversion. A String field that was never set reads as null, and amount reads as 0.
 */
package com.ralsatec.global.bean;

/** Store details of one product, handed to the game's ISkuDetailsListener. */
public class SkuDetailBean {
    private String gameGoodsId;
    private String googleGoodsId;
    private String price;
    private String currency;
    private long amount;
    private String title;
    private String description;
    private String type;

    public String getGameGoodsId() {
        return gameGoodsId;
    }

    public void setGameGoodsId(String gameGoodsId) {
        this.gameGoodsId = gameGoodsId;
    }

    public String getGoogleGoodsId() {
        return googleGoodsId;
    }

    public void setGoogleGoodsId(String googleGoodsId) {
        this.googleGoodsId = googleGoodsId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds the fields into one line by string concatenation, so a null field appears as the text
     * "null" and does not throw.
     */
    @Override
    public String toString() {
        return "SkuDetailBean{gameGoodsId=" + gameGoodsId + ", googleGoodsId=" + googleGoodsId + ", price=" + price
                + ", currency=" + currency + ", amount=" + amount + ", title=" + title + ", type=" + type + "}";
    }
}
