package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Values are not contiguous: 12 and 17 come before 13, and there are negatives. Always look codes
 * up by value, never by ordinal.
 */
@SuppressWarnings("unused")
public enum TapPaymentResponseCode implements Parcelable {

    // The request has been successfully processed.
    OK(0),

    // User pressed back or canceled a dialog.
    USER_CANCELED(1),

    // The service is unavailable.
    SERVICE_UNAVAILABLE(2),

    // Billing is not available on the device.
    BILLING_UNAVAILABLE(3),

    // The requested item is not available.
    ITEM_UNAVAILABLE(4),

    // This app is not correctly configured for in-app payment.
    DEVELOPER_ERROR(5),

    // An error occurred while processing your request.
    ERROR(6),

    // The item is already owned.
    ITEM_ALREADY_OWNED(7),

    //The request failed. The item is not owned by the account.
    ITEM_NOT_OWNED(8),

    // The request failed due to a network error, try again later.
    NETWORK_ERROR(12),

    //Too many requests, please try again later.
    RATE_LIMIT_EXCEEDED(17),

    // Not logged in.
    NOT_LOGIN(13),

    //Login canceled.
    LOGIN_CANCEL(14),

    //Login failed.
    LOGIN_ERROR(15),

    // The order has already been paid.
    PAYMENT_ALREADY_PAID(16),

    // The requested feature is not supported.
    FEATURE_NOT_SUPPORTED(-2),

    //Incorrect parameter.
    ILLEGAL_ARGUMENT(-4);

    public final int value;

    TapPaymentResponseCode(int value) {
        this.value = value;
    }

    /**
     * Scans all constants one by one. Any unknown value maps to ERROR rather than throwing or
     * returning null.
     */
    public static TapPaymentResponseCode fromValue(int value) {
        for (TapPaymentResponseCode responseCode : values()) {
            if (responseCode.value == value) {
                return responseCode;
            }
        }
        return ERROR;
    }

    public static final Creator<TapPaymentResponseCode> CREATOR = new Creator<TapPaymentResponseCode>() {
        @Override
        public TapPaymentResponseCode createFromParcel( Parcel in) {
            // The parcel holds the numeric value, not the ordinal, so reordering constants does
            // not change what is read. An unknown number becomes ERROR.
            int position = in.readInt();
            return TapPaymentResponseCode.fromValue(position);
        }

        @Override
        public TapPaymentResponseCode[] newArray(int size) {
            return new TapPaymentResponseCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        // Writes value to match createFromParcel. Writing ordinal() instead would break that
        // pairing.
        dest.writeInt(value);
    }
}
