package cn.ka587.xingling;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_account_api = 2131165403;
        public static int ic_account_billing = 2131165404;
        public static int ic_account_orders = 2131165405;
        public static int ic_account_redeem = 2131165406;
        public static int ic_account_security = 2131165407;
        public static int ic_account_usage = 2131165408;
        public static int ic_usage_permissions = 2131165426;
        public static int ic_launch_mark = 2131165415;
        public static int ic_nav_account = 2131165416;
        public static int ic_nav_back = 2131165417;
        public static int ic_nav_chat = 2131165418;
        public static int ic_nav_contacts = 2131165419;
        public static int ic_nav_create = 2131165420;
        public static int ic_nav_discover = 2131165421;
        public static int ic_nav_settings = 2131165422;
        public static int ic_nav_square = 2131165423;
        public static int ic_nav_support = 2131165424;
        public static int ic_notification_message = 2131165425;
        public static int launch_scrim = 2131165427;
        public static int marketplace_fallback = 2131165428;
        public static int native_bottom_bar = 2131165429;
        public static int native_drawer_item = 2131165430;
        public static int native_drawer_panel = 2131165431;
        public static int native_error_panel = 2131165432;
        public static int native_nav_create = 2131165433;
        public static int native_nav_item = 2131165434;
        public static int native_retry_button = 2131165435;
        public static int nav_chat = 2131165436;
        public static int nav_chat_light = 2131165437;
        public static int nav_contacts = 2131165438;
        public static int nav_contacts_light = 2131165439;
        public static int nav_discover = 2131165440;
        public static int nav_discover_light = 2131165441;
        public static int nav_settings = 2131165442;
        public static int nav_settings_light = 2131165443;
        public static int nav_square = 2131165444;
        public static int nav_square_light = 2131165445;
        public static int xingling_launch_scene = 2131165538;
        public static int ui_about = 2131165462;
        public static int ui_about_light = 2131165463;
        public static int ui_account = 2131165464;
        public static int ui_account_light = 2131165465;
        public static int ui_chat_provider = 2131165466;
        public static int ui_chat_provider_light = 2131165467;
        public static int ui_chat_settings = 2131165468;
        public static int ui_chat_settings_light = 2131165469;
        public static int ui_draft = 2131165470;
        public static int ui_draft_light = 2131165471;
        public static int ui_emoji = 2131165472;
        public static int ui_emoji_light = 2131165473;
        public static int ui_help = 2131165474;
        public static int ui_help_light = 2131165475;
        public static int ui_image_provider = 2131165476;
        public static int ui_image_provider_light = 2131165477;
        public static int ui_marketplace = 2131165478;
        public static int ui_marketplace_light = 2131165479;
        public static int ui_moments = 2131165480;
        public static int ui_moments_light = 2131165481;
        public static int ui_qq = 2131165482;
        public static int ui_qq_light = 2131165483;
        public static int ui_reply_settings = 2131165484;
        public static int ui_reply_settings_light = 2131165485;
        public static int ui_theme = 2131165486;
        public static int ui_theme_light = 2131165487;
        public static int ui_voice = 2131165488;
        public static int ui_voice_light = 2131165489;
        public static int ui_wechat = 2131165490;
        public static int ui_wechat_light = 2131165491;
        public static int ui_worldbook = 2131165492;
        public static int ui_worldbook_light = 2131165493;
        public static int ui_writer = 2131165494;
        public static int ui_writer_light = 2131165495;
    }

    public static final class id {
        private id() {
        }

        public static int app_root = 2131230784;
        public static int error_overlay = 2131230810;
        public static int launch_overlay = 2131230830;
        public static int messageImageStrip = 2131231216;
        public static int message_body = 2131231217;
        public static int native_bottom_nav = 2131230839;
        public static int native_content = 2131230840;
        public static int nav_chat = 2131230841;
        public static int nav_chat_icon = 2131230842;
        public static int nav_chat_label = 2131230843;
        public static int nav_contacts = 2131230844;
        public static int nav_contacts_icon = 2131230845;
        public static int nav_contacts_label = 2131230846;
        public static int nav_discover = 2131230847;
        public static int nav_discover_icon = 2131230848;
        public static int nav_discover_label = 2131230849;
        public static int nav_settings = 2131230850;
        public static int nav_settings_icon = 2131230851;
        public static int nav_settings_label = 2131230852;
        public static int nav_square = 2131230853;
        public static int nav_square_icon = 2131230854;
        public static int nav_square_label = 2131230855;
        public static int retry_button = 2131230870;
        public static int web_view = 2131230941;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427397;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492865;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131625994;
        public static int connection_error_message = 2131626002;
        public static int connection_error_title = 2131626003;
        public static int drawer_account = 2131626004;
        public static int drawer_close = 2131626005;
        public static int drawer_recharge = 2131626006;
        public static int drawer_subtitle = 2131626007;
        public static int drawer_support = 2131626008;
        public static int drawer_title = 2131626009;
        public static int nav_chat = 2131626010;
        public static int nav_contacts = 2131626011;
        public static int nav_discover = 2131626012;
        public static int nav_settings = 2131626013;
        public static int nav_square = 2131626014;
        public static int retry = 2131626015;
        public static int startup_error = 2131626017;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689833;
        public static int AppTheme_Base = 2131689834;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820550;
        public static int file_paths = 2131820551;
        public static int network_security_config = 2131820552;
    }
}
