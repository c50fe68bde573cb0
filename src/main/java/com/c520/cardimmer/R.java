package com.c520.cardimmer;

public final class R {
    private R() {}

    public static final class color {
        public static int canvas = 0x7f060000;
        public static int hairline = 0x7f060001;
        public static int hairline_strong = 0x7f060002;
        public static int ink = 0x7f060003;
        public static int ink_subtle = 0x7f060004;
        public static int ink_tertiary = 0x7f060005;
        public static int overlay = 0x7f060006;
        public static int primary = 0x7f060007;
        public static int primary_hover = 0x7f060008;
        public static int success = 0x7f060009;
        public static int surface_1 = 0x7f06000a;
        public static int surface_2 = 0x7f06000b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_moon = 0x7f020001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int TimeDialog = 0x7f050001;

        private style() {}
    }
}
