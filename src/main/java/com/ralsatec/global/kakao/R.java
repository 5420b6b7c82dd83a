package com.ralsatec.global.kakao;

@SuppressWarnings("all")
public final class R {
    private R() {

    }
}
