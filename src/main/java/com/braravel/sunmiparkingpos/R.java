package com.braravel.sunmiparkingpos;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_bike = 2131165292;
        public static int ic_car = 2131165299;
        public static int ic_qr = 2131165303;
        public static int ic_scooter = 2131165304;
        public static int ic_launcher = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_ParkingPOS = 2131624202;
        public static int Theme_ParkingPOS_Scanner = 2131624203;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }
}
