package com.ralsatec.global.listener;

/** Receives each analytics event as JSON, for the game to forward. */
public interface IDataEventListener {
    void trackEvent(String json);
}
