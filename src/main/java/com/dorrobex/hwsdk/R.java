package com.dorrobex.hwsdk;

/**
 * Auto-generated resource ID class. Should not be modified by hand.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int emui_color_gray_1 = 0x7f05003a;
        public static final int emui_color_gray_10 = 0x7f05003b;
        public static final int emui_color_gray_7 = 0x7f05003c;
    }

    public static final class id {
        private id() {}

        public static final int bottom = 0x7f0800cf;
        public static final int enable_service_text = 0x7f080120;
        public static final int grid = 0x7f080151;
        public static final int line = 0x7f0801a8;
        public static final int none = 0x7f0801dc;
        public static final int top = 0x7f080323;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_endisable_service = 0x7f0a001d;
        public static final int hwpush_trans_activity = 0x7f0a0039;
    }

    public static final class string {
        private string() {}

        public static final int hms_apk_not_installed_hints = 0x7f0e007b;
        public static final int hms_bindfaildlg_message = 0x7f0e007c;
        public static final int hms_bindfaildlg_title = 0x7f0e007d;
        public static final int hms_confirm = 0x7f0e0082;
        public static final int hms_is_spoof = 0x7f0e008d;
        public static final int hms_push_channel = 0x7f0e008e;
        public static final int hms_spoof_hints = 0x7f0e0090;
        public static final int push_cat_body = 0x7f0e00db;
        public static final int push_cat_head = 0x7f0e00dc;
    }

    public static final class style {
        private style() {}

        public static final int Base_Translucent = 0x7f0f00a2;
    }
}
