package com.ralsatec.global.samsung;

public final class R {
    private R() {}
}
