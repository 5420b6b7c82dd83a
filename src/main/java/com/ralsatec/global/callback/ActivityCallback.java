package com.ralsatec.global.callback;

/** Marks the SDK's own Activities, whose dialogs close with them. */
public interface ActivityCallback {
}
