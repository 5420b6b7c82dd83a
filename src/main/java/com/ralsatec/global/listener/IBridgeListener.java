package com.ralsatec.global.listener;

/** Hands a value of type P across a bridge and returns one of type T. */
public interface IBridgeListener<T, P> {
    T onBridge(P param);
}
