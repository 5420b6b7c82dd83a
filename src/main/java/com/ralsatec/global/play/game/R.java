package com.ralsatec.global.play.game;

public final class R {

    private R() {
    }
}
