// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
package com.stripe.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The confirm request of one payment intent: its client secret and the method paid with. */
public final class ConfirmPaymentIntentParams implements Parcelable {
    public final String clientSecret;
    public final String paymentMethodId;

    private ConfirmPaymentIntentParams(String clientSecret, String paymentMethodId) {
        this.clientSecret = clientSecret;
        this.paymentMethodId = paymentMethodId;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams(clientSecret, paymentMethodId);
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams params, String clientSecret) {
        return new ConfirmPaymentIntentParams(clientSecret, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientSecret);
        dest.writeString(paymentMethodId);
    }

    public static final Creator<ConfirmPaymentIntentParams> CREATOR = new Creator<ConfirmPaymentIntentParams>() {
        @Override
        public ConfirmPaymentIntentParams createFromParcel(Parcel in) {
            return new ConfirmPaymentIntentParams(in.readString(), in.readString());
        }

        @Override
        public ConfirmPaymentIntentParams[] newArray(int size) {
            return new ConfirmPaymentIntentParams[size];
        }
    };
}
