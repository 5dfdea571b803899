package app.fensaza;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int contact_email = 2131296265;
        public static int ok = 2131296266;

        private string() {}
    }

    public static final class drawable {
        public static int ic_bell = 2130968576;
        public static int ic_fg = 2130968583;
        private drawable() {}
    }

    public static final class color {
        public static int ic_bg = 2130837508;
        private color() {}
    }
}
