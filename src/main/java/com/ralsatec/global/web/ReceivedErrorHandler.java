/*
 * Functional hook given the bridge, error code, message and failing URL.
 */
package com.ralsatec.global.web;

@FunctionalInterface
public interface ReceivedErrorHandler {
    boolean onReceivedError(JsBridge jsBridge, int errCode, String errMsg, String failUrl);
}
