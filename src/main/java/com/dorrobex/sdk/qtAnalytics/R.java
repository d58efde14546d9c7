package com.dorrobex.sdk.qtAnalytics;

public final class R {
    private R() {}

    public static final class id {
        public static final int qt_analytics_tag_view_activity = 0x7f08026e;
        public static final int qt_analytics_tag_view_ekv_id = 0x7f08026f;
        public static final int qt_analytics_tag_view_fragment_name = 0x7f080270;
        public static final int qt_analytics_tag_view_id = 0x7f080271;
        public static final int qt_analytics_tag_view_ignored = 0x7f080272;
        public static final int qt_analytics_tag_view_onclick_timestamp = 0x7f080273;
        public static final int qt_analytics_tag_view_properties = 0x7f080274;
        public static final int qt_analytics_tag_view_rn_key = 0x7f080275;
        public static final int qt_analytics_tag_view_tree_observer_listeners = 0x7f080276;
        public static final int qt_analytics_tag_view_value = 0x7f080277;
        public static final int qt_analytics_tag_view_webview = 0x7f080278;
        public static final int qt_analytics_tag_view_webview_visual = 0x7f080279;

        private id() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0e002d;

        private string() {}
    }
}
