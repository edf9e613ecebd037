package com.sytenia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f02001b;

        public static int ic_notification = 0x7f02001c;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f09001b;

        public static int google_api_key = 0x7f09001c;

        public static int google_app_id = 0x7f09001d;

        public static int project_id = 0x7f09001e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
