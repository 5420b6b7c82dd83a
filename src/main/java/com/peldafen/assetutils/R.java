package com.peldafen.assetutils;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131820618;

        private string() {
        }
    }
}
