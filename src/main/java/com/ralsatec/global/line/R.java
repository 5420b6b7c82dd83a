package com.ralsatec.global.line;

@SuppressWarnings("all")
public final class R {
    private R() {

    }
}
