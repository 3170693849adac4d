package com.lorvenia.android;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7f050035;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_settings = 0x7f07005d;
    }

    public static final class font {

        private font() {}

        public static int bootstrap_icons = 0x7f080000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int printer_settings = 0x7f0e0024;
    }

    public static final class style {

        private style() {}

        public static int Theme_Lorvenia = 0x7f0f010a;

        public static int Theme_Lorvenia_Settings = 0x7f0f010b;
    }

    public static final class xml {

        private xml() {}

        public static int update_files = 0x7f110000;
    }
}
