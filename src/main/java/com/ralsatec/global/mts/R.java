package com.ralsatec.global.mts;

@SuppressWarnings("all")
public final class R {
    private R() {

    }
}
