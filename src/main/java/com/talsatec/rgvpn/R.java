package com.talsatec.rgvpn;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f020000;
        public static int accentDark = 0x7f020001;
        public static int accentDim = 0x7f020002;
        public static int bg = 0x7f020005;
        public static int bgElevated = 0x7f020006;
        public static int danger = 0x7f020009;
        public static int muted = 0x7f02000a;
        public static int panel = 0x7f02000d;
        public static int panel2 = 0x7f02000e;
        public static int stroke = 0x7f02000f;
        public static int success = 0x7f020010;
        public static int text = 0x7f020011;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006, ic_play = 0x7f040007, ic_stop = 0x7f040008,
            nav_install = 0x7f040009, nav_more = 0x7f04000a, nav_server = 0x7f04000b, nav_vpn = 0x7f04000c;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001, app_subtitle = 0x7f090002, check = 0x7f09000b,
            clients = 0x7f09000c, connect = 0x7f09000d, copy_command = 0x7f09000e,
            create_client = 0x7f09000f, delete_client = 0x7f090011, disconnect = 0x7f090012,
            import_config = 0x7f090013, install = 0x7f090014, open_repo = 0x7f09001e,
            profiles = 0x7f09001f, save = 0x7f090020, server = 0x7f090021,
            status = 0x7f090022, vpn = 0x7f090024;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
