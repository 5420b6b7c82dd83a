/*
 * Functional type for bridge calls that also get a callback id for answering later.
 */
package com.ralsatec.global.web;

/**
 * web 异步调用
 */
@FunctionalInterface
public interface CallbackMethodHandler {
    Object invokeWithCallback(JsBridge jsBridge, String paramStr, String jsonStr, String cbId);
}
