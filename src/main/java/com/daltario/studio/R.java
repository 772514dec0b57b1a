package com.daltario.studio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int splash_bg = 2130837510;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968586;
        public static int ic_launcher_foreground = 2130968587;
        public static int ic_splash = 2130968588;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int Theme_DaltaRio = 2131361802;
    }
}
