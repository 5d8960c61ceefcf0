package com.dorbeno.prestigegreatmobiles.bestgames.resources;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int btn_ok = 0x7f060053;

    }
}
