package com.ralsatec.global;

import android.content.Intent;

/** Receives the result of an SDK job as Intent extras (state, msg, and the job's own keys). */
public interface OnResultListener {
    void onResult(Intent data);
}
