package com.ralsatec.channel;

public final class R {
    private R() {
    }

    public static final class string {
        public static int global_google_play_game_app_id = 0x7f1102f9;

        private string() {
        }
    }
}
