/*
 * Holds one purchase record: an extra string, an order id, an int purchase state, the product id,
 * a quantity, order and purchase tokens, and a nullable acknowledged flag. It is Parcelable, and
 * writeToParcel and both reading paths (the Parcel constructor and readFromParcel) use one fixed
 * field order. The nested PurchaseState annotation names the int values the state field is meant
 * to hold.
 */
package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 购买实体
 */
@SuppressWarnings("unused")
public class Purchase implements Parcelable {

    /**
     * 扩展字段
     */
    private String extra;

    /**
     * cpOrderId
     */
    private String orderId;

    /**
     * purchaseState
     */
    private int purchaseState;

    /**
     * 对应需要购买的产品库存ID
     */
    private String productId;

    /**
     * 购买商品数量
     */
    private int quantity;

    /**
     * 订单TOKEN
     */
    private String orderToken;

    /**
     * 购买凭证
     */
    private String purchaseToken;

    /**
     * 是否完结订单
     */
    private Boolean isAcknowledged;

    /**
     * Leaves the strings and the Boolean null and the ints at 0, which equals
     * PurchaseState.UNSPECIFIED_STATE.
     */
    public Purchase() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: two strings, an int, a string, an
     * int, two strings, then a value.
     */
    public Purchase(Parcel in) {
        extra = in.readString();
        orderId = in.readString();
        purchaseState = in.readInt();
        productId = in.readString();
        quantity = in.readInt();
        orderToken = in.readString();
        purchaseToken = in.readString();
        // readValue returns the boxed Boolean or null, so a null acknowledged flag survives the
        // parcel round trip.
        isAcknowledged = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * No values are checked, and purchaseState is a plain int not limited to the PurchaseState
     * constants.
     */
    public Purchase(String extra, String orderId, int purchaseState, String productId, int quantity, String orderToken, String purchaseToken, Boolean isAcknowledged) {
        this.extra = extra;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.quantity = quantity;
        this.orderToken = orderToken;
        this.purchaseToken = purchaseToken;
        this.isAcknowledged = isAcknowledged;
    }


    public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };

    /**
     * May return null, so unboxing it directly into a boolean can throw NullPointerException.
     */
    public Boolean getAcknowledged() {
        return isAcknowledged;
    }

    public String getExtra() {
        return extra;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Refills an existing instance in place, in the same order as the Parcel constructor.
     */
    public void readFromParcel(Parcel source) {
        extra = source.readString();
        orderId = source.readString();
        purchaseState = source.readInt();
        productId = source.readString();
        quantity = source.readInt();
        orderToken = source.readString();
        purchaseToken = source.readString();
        isAcknowledged = (Boolean) source.readValue(Boolean.class.getClassLoader());
    }


    @Override
    public String toString() {
        return "Purchase{" +
                "extra='" + extra + '\'' +
                ", orderId='" + orderId + '\'' +
                ", purchaseState=" + purchaseState +
                ", products=" + productId +
                ", quantity=" + quantity +
                ", orderToken='" + orderToken + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", isAcknowledged=" + isAcknowledged +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order matched with both reading paths. If two fields of the same type were
     * swapped, each would read back into the other without any error.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeString(extra);
        dest.writeString(orderId);
        dest.writeInt(purchaseState);
        dest.writeString(productId);
        dest.writeInt(quantity);
        dest.writeString(orderToken);
        dest.writeString(purchaseToken);
        // writeValue is used instead of a primitive write so that the Boolean can be null.
        dest.writeValue(isAcknowledged);
    }


    /**
     * 支付状态
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        // The payment state is unspecified.
        int UNSPECIFIED_STATE = 0;

        // The payment was successful.
        int PURCHASED = 1;

        // The payment is pending.
        int PENDING = 2;
    }
}
