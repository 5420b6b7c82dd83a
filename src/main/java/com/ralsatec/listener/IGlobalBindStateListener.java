package com.ralsatec.listener;

import android.content.Intent;

/**
 * The result of the bind page, as the SDK's Intent.
 */
public interface IGlobalBindStateListener {
    void onResult(Intent data);
}
