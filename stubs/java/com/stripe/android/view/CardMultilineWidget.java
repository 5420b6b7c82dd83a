// Stand-in for the Stripe Android SDK (not served on Maven Central here): only the members the TapTap pay code calls.
// A card form of four text fields: number, month, year, CVC (ids et_card_number, et_expiry_month, et_expiry_year, et_cvc,
// declared in the app's resources). It checks that each is filled in.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.CardParams;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class CardMultilineWidget extends LinearLayout {
    private final EditText number;
    private final EditText month;
    private final EditText year;
    private final EditText cvc;
    private Function2<Boolean, Set<String>, Unit> validCallback;

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = field(context, "Card number", "et_card_number");
        month = field(context, "MM", "et_expiry_month");
        year = field(context, "YY", "et_expiry_year");
        cvc = field(context, "CVC", "et_cvc");
    }

    private EditText field(Context context, String hint, String id) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setId(context.getResources().getIdentifier(id, "id", context.getPackageName()));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validCallback != null) {
                    Set<String> invalid = invalidFields();
                    validCallback.invoke(invalid.isEmpty(), invalid);
                }
            }
        });
        addView(edit);
        return edit;
    }

    /**
     * Only lengths and emptiness are checked: any 12 characters pass as a number and the expiry
     * may be any non-empty text. Stripe's widget also checks the number's Luhn sum and that the
     * expiry is a valid date that has not passed.
     */
    private Set<String> invalidFields() {
        Set<String> invalid = new LinkedHashSet<>();
        if (number.length() < 12) invalid.add("number");
        if (month.length() == 0) invalid.add("expiry");
        if (year.length() == 0) invalid.add("expiry");
        if (cvc.length() < 3) invalid.add("cvc");
        return invalid;
    }

    public boolean validateAllFields() {
        return invalidFields().isEmpty();
    }

    public CardParams getCardParams() {
        if (!validateAllFields()) return null;
        return new CardParams(number.getText().toString(), Integer.parseInt(month.getText().toString()),
                Integer.parseInt(year.getText().toString()), cvc.getText().toString());
    }

    public void setCardValidCallback(Function2<Boolean, Set<String>, Unit> callback) {
        this.validCallback = callback;
    }
}
