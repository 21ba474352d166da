package pro.counting.captation;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int ctp_gray = 2130968576;
        public static final int ctp_yellow = 2130968577;
        public static final int ic_banner_background = 2130968578;
        public static final int ic_banner_wts_background = 2130968579;
        public static final int ic_launcher_background = 2130968580;
        public static final int ic_launcher_wts_background = 2130968581;
        public static final int wts_gray = 2130968642;
        public static final int wts_yellow = 2130968643;

        private color() {
        }
    }

    public static final class drawable {
        public static final int counting = 2131099648;
        public static final int counting_pro = 2131099649;
        public static final int countingpro_hd = 2131099650;
        public static final int ic_notif_icon = 2131099651;
        public static final int wts_logo_gray = 2131099714;

        private drawable() {
        }
    }

    public static final class id {
        public static final int main_browse_fragment = 2131230883;
        public static final int status_infos = 2131230930;
        public static final int status_text = 2131230931;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131361792;
        public static final int fragment_status = 2131361793;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_banner_wts = 2131427328;
        public static final int ic_banner_wts_foreground = 2131427329;
        public static final int ic_launcher = 2131427330;
        public static final int ic_launcher_foreground = 2131427331;
        public static final int ic_launcher_round = 2131427332;
        public static final int ic_launcher_wts = 2131427333;
        public static final int ic_launcher_wts_foreground = 2131427334;
        public static final int ic_launcher_wts_round = 2131427335;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558400;
        public static final int app_name_wts = 2131558401;
        public static final int dismiss_error = 2131558402;
        public static final int error_fragment_message = 2131558403;
        public static final int status_text_default = 2131558444;

        private string() {
        }
    }

    public static final class style {
        public static final int ThemeOverlay_WTSUploadTracking_FullscreenContainer = 2131623983;
        public static final int Theme_Transparent = 2131623981;
        public static final int Theme_WTSUploadTracking = 2131623982;
        public static final int Widget_Theme_WTSUploadTracking_ButtonBar_Fullscreen = 2131624063;

        private style() {
        }
    }

    public static final class xml {
        public static final int device_filter = 2131820544;

        private xml() {
        }
    }
}
