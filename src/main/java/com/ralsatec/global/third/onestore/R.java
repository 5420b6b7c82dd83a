package com.ralsatec.global.third.onestore;

public final class R {
    private R() {
    }
}
