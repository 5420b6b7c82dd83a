package com.ralsatec.global.hms;

public final class R {

    private R() {

    }
}
