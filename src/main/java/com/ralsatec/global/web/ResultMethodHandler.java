/*
 * Functional type for bridge calls that return a result directly; delayHandler implements it.
 */
package com.ralsatec.global.web;

/**
 * web 同步调用
 */
@FunctionalInterface
public interface ResultMethodHandler {
    Object invokeWithResult(JsBridge jsBridge, String paramStr, String jsonStr);
}
