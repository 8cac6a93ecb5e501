package ir.ralvanex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int ralvanex_accent = 2131034808;
        public static int ralvanex_bg = 2131034809;
        public static int ralvanex_info = 2131034810;
        public static int ralvanex_ink = 2131034811;
        public static int ralvanex_primary = 2131034812;
        public static int ralvanex_primary_dark = 2131034813;
        public static int ralvanex_surface = 2131034814;
        public static int splash_end = 2131034886;
        public static int splash_start = 2131034887;
        public static int white = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int bg_logo_circle = 2131165305;
        public static int bg_setup = 2131165306;
        public static int bg_splash = 2131165307;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_stat_ralvanex = 2131165341;
        public static int logo_ralvanex = 2131165343;

        private drawable() {}
    }

    public static final class id {
        public static int action_browser = 2131230778;
        public static int action_change_server = 2131230779;
        public static int action_clear_cache = 2131230780;
        public static int action_notifications = 2131230790;
        public static int action_refresh = 2131230791;
        public static int btnChangeServer = 2131230823;
        public static int btnContinue = 2131230824;
        public static int btnRetry = 2131230825;
        public static int inputServerLayout = 2131230953;
        public static int inputServerUrl = 2131230954;
        public static int offlinePanel = 2131231050;
        public static int progress = 2131231085;
        public static int webView = 2131231223;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_server_setup = 2131427357;
        public static int activity_splash = 2131427358;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int battery_optimize_msg = 2131755038;
        public static int battery_optimize_ok = 2131755039;
        public static int cache_cleared = 2131755046;
        public static int change_server = 2131755054;
        public static int clear_cache = 2131755058;
        public static int continue_btn = 2131755060;
        public static int domain_blocked = 2131755061;
        public static int exit_confirm = 2131755064;
        public static int invalid_url = 2131755070;
        public static int loading = 2131755072;
        public static int menu_settings = 2131755111;
        public static int no = 2131755174;
        public static int notif_channel_chat = 2131755175;
        public static int notif_channel_desc = 2131755176;
        public static int notif_channel_name = 2131755177;
        public static int notif_channel_service = 2131755178;
        public static int notif_service_running = 2131755179;
        public static int notifications_off = 2131755180;
        public static int notifications_on = 2131755181;
        public static int offline_body = 2131755182;
        public static int offline_title = 2131755183;
        public static int open_in_browser = 2131755184;
        public static int refresh = 2131755190;
        public static int retry = 2131755191;
        public static int server_setup_hint = 2131755196;
        public static int server_setup_title = 2131755197;
        public static int server_url_hint = 2131755198;
        public static int server_url_label = 2131755199;
        public static int server_url_required = 2131755200;
        public static int splash_tagline = 2131755203;
        public static int update_apk_missing = 2131755205;
        public static int update_exit = 2131755206;
        public static int update_later = 2131755207;
        public static int update_message_default = 2131755208;
        public static int update_now = 2131755209;
        public static int update_title = 2131755210;
        public static int update_version_line = 2131755211;
        public static int yes = 2131755212;

        private string() {}
    }

    public static final class style {
        public static int Theme_Ralvanex = 2131821172;
        public static int Theme_Ralvanex_Splash = 2131821173;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
