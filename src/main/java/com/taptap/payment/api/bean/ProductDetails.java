/*
 * Describes a purchasable product (type, id, name, description, region id) together with an
 * optional nested OneTimePurchaseOfferDetails. That nested object holds a formatted price, a long
 * micro-unit amount and a currency code. Both classes implement Parcelable so they can travel in
 * Android Parcels. writeToParcel writes fields in a fixed order, and the Parcel constructor, the
 * CREATOR and readFromParcel read them back in that same order. The nested object is written with
 * writeParcelable and read with readParcelable using its own class loader.
 */
package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class ProductDetails implements Parcelable {

    /**
     * 产品类型
     */
    private String productType;

    /**
     * 产品identity
     */
    private String productId;

    /**
     * 产品name
     */
    private String name;

    /**
     * 一次性购买详情
     */
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    /**
     * 产品描述
     */
    private String description;

    /**
     * 地域
     */
    private String regionId;


    /**
     * Leaves every field null. The other constructors and readFromParcel are the only ways to fill
     * them.
     */
    public ProductDetails() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, the nested offer, then two
     * strings. Adding a field means changing all three read and write places together.
     */
    public ProductDetails(Parcel in) {
        productType = in.readString();
        productId = in.readString();
        name = in.readString();
        // readParcelable returns null when a null offer was written, so
        // getOneTimePurchaseOfferDetails may return null after a round trip.
        oneTimePurchaseOfferDetails = in.readParcelable(OneTimePurchaseOfferDetails.class.getClassLoader());
        description = in.readString();
        regionId = in.readString();
    }

    public ProductDetails(String productType, String productId, String name,
                          OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails, String description, String regionId) {
        this.productType = productType;
        this.productId = productId;
        this.name = name;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.description = description;
        this.regionId = regionId;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which Android uses when unparceling this
     * class.
     */
    public static final Creator<ProductDetails> CREATOR = new Creator<ProductDetails>() {
        @Override
        public ProductDetails createFromParcel(Parcel in) {
            return new ProductDetails(in);
        }

        @Override
        public ProductDetails[] newArray(int size) {
            return new ProductDetails[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getRegionId() {
        return regionId;
    }

    /**
     * Overwrites all six fields of an existing instance from the parcel, in the same order as the
     * Parcel constructor.
     */
    public void readFromParcel(Parcel source) {
        productType = source.readString();
        productId = source.readString();
        name = source.readString();
        oneTimePurchaseOfferDetails = source.readParcelable(OneTimePurchaseOfferDetails.class.getClassLoader());
        description = source.readString();
        regionId = source.readString();
    }


    @Override
    public String toString() {
        return "ProductDetails{" +
                "productType=" + productType +
                ", productId='" + productId + '\'' +
                ", name='" + name + '\'' +
                ", oneTimePurchaseOfferDetails=" + oneTimePurchaseOfferDetails +
                ", description='" + description + '\'' +
                ", regionId='" + regionId + '\'' +
                '}';
    }

    /**
     * Returns 0 because only strings and a nested parcelable are written, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productType);
        dest.writeString(productId);
        dest.writeString(name);
        // The flags are passed on unchanged to the nested offer's writeToParcel.
        dest.writeParcelable(oneTimePurchaseOfferDetails, flags);
        dest.writeString(description);
        dest.writeString(regionId);
    }


    /**
     * Its own Parcel order is the formatted price string, then the long micro amount, then the
     * currency code.
     */
    public final static class OneTimePurchaseOfferDetails implements Parcelable {

        /**
         * 格式化后的价格
         */
        private String formatterPrice;

        /**
         * 当前产品价格（单位：微单位）
         */
        private long priceAmountMicros;

        /**
         * 价格的货币代码
         */
        private String priceCurrencyCode;


        public OneTimePurchaseOfferDetails() {
        }

        /**
         * Mirrors writeToParcel as string, long, string. A mismatch would shift every later value
         * read.
         */
        public OneTimePurchaseOfferDetails(Parcel in) {
            formatterPrice = in.readString();
            priceAmountMicros = in.readLong();
            priceCurrencyCode = in.readString();
        }

        public OneTimePurchaseOfferDetails(String formatterPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formatterPrice = formatterPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /**
         * readParcelable in the outer class looks up this CREATOR to recreate the offer from the
         * parcel.
         */
        public static final Parcelable.Creator<OneTimePurchaseOfferDetails> CREATOR = new Parcelable.Creator<OneTimePurchaseOfferDetails>() {
            @Override
            public OneTimePurchaseOfferDetails createFromParcel(Parcel source) {
                return new OneTimePurchaseOfferDetails(source);
            }

            @Override
            public OneTimePurchaseOfferDetails[] newArray(int size) {
                return new OneTimePurchaseOfferDetails[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Overwrites the three fields in place, in the same order as the Parcel constructor.
         */
        public void readFromParcel(Parcel source) {
            formatterPrice = source.readString();
            priceAmountMicros = source.readLong();
            priceCurrencyCode = source.readString();
        }

        public String getFormatterPrice() {
            return formatterPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }


        @Override
        public String toString() {
            return "OneTimePurchaseOfferDetails{" +
                    "formatterPrice='" + formatterPrice + '\'' +
                    ", priceAmountMicros=" + priceAmountMicros +
                    ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                    '}';
        }


        /**
         * Keep this write order in step with the Parcel constructor and readFromParcel.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(formatterPrice);
            dest.writeLong(priceAmountMicros);
            dest.writeString(priceCurrencyCode);
        }
    }
}
