package com.ralsatec.global.storage;

import android.content.Context;
import android.util.Pair;

import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.utils.ConfigUtil;

/** The account name and password last saved by the account + password login, or null. */
public final class AccountReader {
    private AccountReader() {
    }

    public static Pair<String, String> readLatest(Context context) {
        String name = ConfigUtil.readConfigFromSharedPreferences(context, ParamKeys.ACCOUNT_NAME);
        String password = ConfigUtil.readConfigFromSharedPreferences(context, ParamKeys.ACCOUNT_PASSWORD);
        if (name == null || name.isEmpty() || password == null) {
            return null;
        }
        return new Pair<>(name, password);
    }
}
