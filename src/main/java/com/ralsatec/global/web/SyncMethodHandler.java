/*
 * Functional type taking the bridge and two strings and returning an object.
 */
package com.ralsatec.global.web;

@FunctionalInterface
public interface SyncMethodHandler {
    Object invoke(JsBridge jsBridge, String paramStr, String jsonStr);
}
