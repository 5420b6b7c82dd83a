// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
package com.stripe.android.exception;

import com.stripe.android.core.exception.APIException;

public class CardException extends APIException {
    private final String code;

    public CardException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
