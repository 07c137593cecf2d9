package com.brabedor.app;

/**
 * Ресурсы, на которые ссылается код приложения.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165328;

        private drawable() {}
    }

    public static final class id {
        public static int preview = 2131231053;
        public static int overlay = 2131231036;
        public static int levelBar = 2131230937;
        public static int statusText = 2131231125;
        public static int timerText = 2131231161;
        public static int lastText = 2131230932;
        public static int armButton = 2131230795;
        public static int clearButton = 2131230823;
        public static int reportButton = 2131231059;
        public static int sensSeek = 2131231093;
        public static int sensLabel = 2131231092;
        public static int minSeek = 2131230971;
        public static int minLabel = 2131230970;
        public static int sizeSeek = 2131231101;
        public static int sizeLabel = 2131231100;
        public static int autoRearm = 2131230802;
        public static int shareButton = 2131231094;
        public static int reportText = 2131231060;
        public static int infoText = 2131230924;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_report = 2131427357;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int need_camera = 2131624099;
        public static int camera_error = 2131623981;
        public static int st_idle = 2131624118;
        public static int st_armed = 2131624116;
        public static int st_running = 2131624119;
        public static int st_stopped = 2131624120;
        public static int st_wait_clear = 2131624121;
        public static int st_calibrating = 2131624117;
        public static int target_moved = 2131624123;
        public static int arm = 2131623966;
        public static int disarm = 2131623988;
        public static int clear = 2131623985;
        public static int clear_confirm = 2131623986;
        public static int report = 2131624105;
        public static int sens_label = 2131624111;
        public static int min_label = 2131624036;
        public static int size_label = 2131624115;
        public static int auto_rearm = 2131623967;
        public static int share = 2131624112;
        public static int report_title = 2131624106;
        public static int last_result = 2131623997;

        private string() {}
    }

    public static final class style {
        public static int SettingLabel = 2131689813;
        public static int Theme_BrabeDor = 2131690024;
        public static int Theme_BrabeDor_Report = 2131690025;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
