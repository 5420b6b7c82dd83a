package com.ralsatec.global.bazaar;

public final class R {

    private R() {
    }

}
