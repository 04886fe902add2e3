package com.valratra.michinobannin;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int reply_entries = 0x7f030000;
        public static final int reply_values = 0x7f030001;
        public static final int sample_drivers = 0x7f030002;
        public static final int sample_drivers_values = 0x7f030003;
    }

    public static final class color {
        private color() {}

        public static final int black = 0x7f060021;
        public static final int blue_500 = 0x7f060022;
        public static final int cornflowerblue = 0x7f06003b;
        public static final int dodgerblue = 0x7f060066;
        public static final int glass = 0x7f06006b;
        public static final int purple_200 = 0x7f060252;
        public static final int purple_500 = 0x7f060253;
        public static final int purple_700 = 0x7f060254;
        public static final int royalblue = 0x7f060258;
        public static final int status_break = 0x7f06025d;
        public static final int status_detail = 0x7f06025e;
        public static final int status_off = 0x7f06025f;
        public static final int status_on = 0x7f060260;
        public static final int steelblue = 0x7f060261;
        public static final int teal_200 = 0x7f060268;
        public static final int teal_700 = 0x7f060269;
        public static final int white = 0x7f06026f;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_app_icon = 0x7f08007a;
        public static final int ic_launcher_background = 0x7f08007e;
        public static final int ic_launcher_foreground = 0x7f08007f;
        public static final int ic_option_settings = 0x7f080087;
        public static final int ic_pulse = 0x7f080088;
        public static final int ic_status_break = 0x7f080089;
        public static final int ic_status_off = 0x7f08008a;
        public static final int ic_status_on = 0x7f08008b;
        public static final int outline_button_style = 0x7f0800b5;
        public static final int point = 0x7f0800b6;
    }

    public static final class id {
        private id() {}

        public static final int actionButtons = 0x7f090030;
        public static final int btnAppSetting = 0x7f090066;
        public static final int btnBreak = 0x7f090067;
        public static final int btnClearDriver = 0x7f090068;
        public static final int btnIn = 0x7f090069;
        public static final int btnOpenPage = 0x7f09006a;
        public static final int btnOut = 0x7f09006b;
        public static final int btnRegister = 0x7f09006c;
        public static final int btnReturn = 0x7f09006d;
        public static final int cardStatus = 0x7f090072;
        public static final int divider = 0x7f0900af;
        public static final int editAccessKey = 0x7f0900bf;
        public static final int editAccountName = 0x7f0900c0;
        public static final int imageView = 0x7f0900f5;
        public static final int imgStatus = 0x7f0900f6;
        public static final int layout_permission = 0x7f090106;
        public static final int map = 0x7f090112;
        public static final int optionSetting = 0x7f090161;
        public static final int setting_toolbar = 0x7f09019e;
        public static final int textView2 = 0x7f0901e1;
        public static final int toolbar = 0x7f0901f0;
        public static final int tvAccessKey = 0x7f0901fc;
        public static final int tvAccountName = 0x7f0901fd;
        public static final int tvAppName = 0x7f0901fe;
        public static final int tvDeviceID = 0x7f0901ff;
        public static final int tvDistance = 0x7f090200;
        public static final int tvDriverName = 0x7f090201;
        public static final int tvEnabledLocation = 0x7f090202;
        public static final int tvError = 0x7f090203;
        public static final int tvStatus = 0x7f090204;
        public static final int tvStatusDetail = 0x7f090205;
        public static final int tvThisAppName = 0x7f090206;
        public static final int tvThisAppVer = 0x7f090207;
        public static final int tvUrl = 0x7f090208;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0c001c;
        public static final int activity_register = 0x7f0c001d;
        public static final int settings_activity = 0x7f0c0079;
    }

    public static final class menu {
        public static final int option_menus = 0x7f0d0002;

        private menu() {}
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static final int action_break = 0x7f10001b;
        public static final int action_in = 0x7f10001c;
        public static final int action_keep = 0x7f10001d;
        public static final int action_out = 0x7f10001e;
        public static final int action_return = 0x7f10001f;
        public static final int app_name = 0x7f100021;
        public static final int app_subtitle = 0x7f100022;
        public static final int app_type = 0x7f100023;
        public static final int attachment_summary_off = 0x7f100025;
        public static final int attachment_summary_on = 0x7f100026;
        public static final int attachment_title = 0x7f100027;
        public static final int call_app_setting = 0x7f10002a;
        public static final int confirm_message = 0x7f100042;
        public static final int confirm_title = 0x7f100043;
        public static final int google_geocoding_url = 0x7f10004a;
        public static final int location_permission_none = 0x7f10004f;
        public static final int messages_header = 0x7f100073;
        public static final int notification_channel_description = 0x7f100099;
        public static final int notification_channel_name = 0x7f10009a;
        public static final int notification_location = 0x7f10009b;
        public static final int notification_location_start_body = 0x7f10009c;
        public static final int notification_location_start_title = 0x7f10009d;
        public static final int notification_location_stop_body = 0x7f10009e;
        public static final int notification_location_stop_title = 0x7f10009f;
        public static final int option_setting = 0x7f1000a0;
        public static final int register_access_key = 0x7f1000a7;
        public static final int register_account_name = 0x7f1000a8;
        public static final int register_action = 0x7f1000a9;
        public static final int register_confirm = 0x7f1000aa;
        public static final int register_fail = 0x7f1000ab;
        public static final int register_msg = 0x7f1000ac;
        public static final int reply_title = 0x7f1000ad;
        public static final int setting_category_about = 0x7f1000af;
        public static final int setting_category_account = 0x7f1000b0;
        public static final int setting_category_device = 0x7f1000b1;
        public static final int setting_category_driver = 0x7f1000b2;
        public static final int setting_category_gps = 0x7f1000b3;
        public static final int setting_category_url = 0x7f1000b4;
        public static final int setting_clear_driver_button = 0x7f1000b5;
        public static final int setting_clear_driver_confirm = 0x7f1000b6;
        public static final int setting_clear_driver_done = 0x7f1000b7;
        public static final int setting_open_page_button = 0x7f1000b8;
        public static final int signature_title = 0x7f1000b9;
        public static final int status_break = 0x7f1000bb;
        public static final int status_description = 0x7f1000bc;
        public static final int status_off = 0x7f1000bd;
        public static final int status_on = 0x7f1000be;
        public static final int sync_header = 0x7f1000c0;
        public static final int sync_title = 0x7f1000c1;
        public static final int title_activity_settings = 0x7f1000c2;
        public static final int web_url = 0x7f1000c5;
    }

    public static final class style {
        private style() {}

        public static final int Theme_MichinoBannin = 0x7f11027d;
        public static final int Theme_MichinoBannin_Toolbar = 0x7f11027e;
    }
}
