package com.ralsatec.global.aptoide;

public final class R {
    private R() {
    }
}
