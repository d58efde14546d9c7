package com.minetix.zhaofei.websocket;

/**
 * Auto-generated resource ID class. Should not be modified by hand.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0e002d;
    }
}
