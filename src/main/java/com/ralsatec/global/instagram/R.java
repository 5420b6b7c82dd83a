package com.ralsatec.global.instagram;

@SuppressWarnings("all")
public final class R {
    private R() {

    }
}
