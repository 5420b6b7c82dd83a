/*
 * Pairs a TapPaymentResponseCode with an optional debug message and makes the pair Parcelable,
 * writing the message first and the code second.
 */
package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TapPaymentResult implements Parcelable {

    private TapPaymentResponseCode tapPaymentResponseCode;

    private String debugMessage;

    public  TapPaymentResult(Parcel in){
        debugMessage = in.readString();
        // The code comes back through TapPaymentResponseCode's CREATOR, which maps an int that
        // matches no constant to ERROR.
        tapPaymentResponseCode = in.readParcelable(TapPaymentResponseCode.class.getClassLoader());
    }

    /**
     * Leaves the debug message null.
     */
    public TapPaymentResult(TapPaymentResponseCode code) {
        this(code, null);
    }

    public TapPaymentResult(TapPaymentResponseCode code, String debugMessage){
        this.tapPaymentResponseCode = code;
        this.debugMessage = debugMessage;
    }


    public static final Creator<TapPaymentResult> CREATOR = new Creator<TapPaymentResult>() {
        @Override
        public TapPaymentResult createFromParcel(Parcel in) {
            return new TapPaymentResult(in);
        }

        @Override
        public TapPaymentResult[] newArray(int size) {
            return new TapPaymentResult[size];
        }
    };

    /**
     * Despite its name, returns a new instance built from the parcel rather than filling an
     * existing one.
     */
    public static TapPaymentResult readFromParcel(Parcel in) {
        return new TapPaymentResult(in);
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public  TapPaymentResponseCode getResponseCode(){
        return tapPaymentResponseCode;
    }

    @Override
    public String toString() {
        return "Error(code=" + tapPaymentResponseCode + ", message=" + getDebugMessage() + ")";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeString(debugMessage);
        // writeParcelable stores the enum through its own writeToParcel, which writes its int
        // value. This order must match the Parcel constructor.
        dest.writeParcelable(tapPaymentResponseCode, flags);
    }

}
