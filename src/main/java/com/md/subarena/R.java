package com.md.subarena;

/** Application resources (R) for the package com.md.subarena. */
public final class R {
    private R() { }

    public static final class color {
        public static int accent_blue = 0x7f060019;
        public static int background_light = 0x7f060020;
        public static int black = 0x7f060024;
        public static int bottom_menu_blue = 0x7f060025;
        public static int bottom_menu_color = 0x7f060026;
        public static int bottom_menu_purple = 0x7f060027;
        public static int deep_blue = 0x7f060045;
        public static int divider_color = 0x7f060070;
        public static int error_red = 0x7f060073;
        public static int ic_launcher_background = 0x7f060078;
        public static int primary_blue = 0x7f060309;
        public static int primary_blue_dark = 0x7f06030a;
        public static int primary_blue_light = 0x7f06030b;
        public static int purple_200 = 0x7f060314;
        public static int purple_500 = 0x7f060315;
        public static int purple_700 = 0x7f060316;
        public static int success_green = 0x7f06031d;
        public static int teal_200 = 0x7f060324;
        public static int teal_700 = 0x7f060325;
        public static int text_primary = 0x7f060326;
        public static int text_secondary = 0x7f060327;
        public static int white = 0x7f06032a;

        private color() { }
    }

    public static final class drawable {
        public static int bottom_menu_background = 0x7f08007a;
        public static int data = 0x7f080096;
        public static int floating_button_background = 0x7f08009e;
        public static int ic_airtime = 0x7f0800a1;
        public static int ic_data = 0x7f0800ab;
        public static int ic_electricity = 0x7f0800ac;
        public static int ic_fingerprint = 0x7f0800ad;
        public static int ic_home = 0x7f0800ae;
        public static int ic_launcher_background = 0x7f0800b0;
        public static int ic_launcher_foreground = 0x7f0800b1;
        public static int ic_more = 0x7f0800b5;
        public static int ic_wallet = 0x7f0800bc;
        public static int logo_background = 0x7f0800be;
        public static int welcome_image = 0x7f08010a;

        private drawable() { }
    }

    public static final class id {
        public static int action_help = 0x7f09003a;
        public static int action_settings = 0x7f090041;
        public static int bottomMenu = 0x7f09005b;
        public static int buyAirtimeButton = 0x7f090063;
        public static int buyDataButton = 0x7f090064;
        public static int electricityButton = 0x7f0900a4;
        public static int fingerprintButton = 0x7f0900b3;
        public static int floatingFundWalletButton = 0x7f0900c0;
        public static int forgotPasswordText = 0x7f0900c2;
        public static int homeButton = 0x7f0900d1;
        public static int loginButton = 0x7f0900ed;
        public static int logoImageView = 0x7f0900ee;
        public static int logoutProgressBar = 0x7f0900ef;
        public static int moreButton = 0x7f090112;
        public static int passwordEditText = 0x7f090157;
        public static int progressBar = 0x7f090161;
        public static int signUpText = 0x7f09018a;
        public static int swipeRefreshLayout = 0x7f0901a7;
        public static int usernameEditText = 0x7f0901de;
        public static int webView = 0x7f0901e6;

        private id() { }
    }

    public static final class layout {
        public static int activity_login = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;

        private layout() { }
    }

    public static final class menu {
        public static int more_menu = 0x7f0e0000;

        private menu() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int fill_all_fields = 0x7f12004d;
        public static int forgot_password = 0x7f120055;
        public static int forgot_password_coming_soon = 0x7f120056;
        public static int login_failed = 0x7f120061;
        public static int login_fingerprint_subtitle = 0x7f120062;
        public static int login_fingerprint_title = 0x7f120063;
        public static int login_successful = 0x7f120064;
        public static int network_error = 0x7f1200c9;
        public static int no_account = 0x7f1200ca;
        public static int no_saved_credentials = 0x7f1200cb;
        public static int password_hint = 0x7f1200ce;
        public static int sign_in = 0x7f1200dd;
        public static int sign_in_account = 0x7f1200de;
        public static int sign_in_fingerprint = 0x7f1200df;
        public static int sign_up = 0x7f1200e0;
        public static int use_password = 0x7f1200e2;
        public static int username_hint = 0x7f1200e3;
        public static int valid_username = 0x7f1200e4;
        public static int welcome_back = 0x7f1200e5;

        private string() { }
    }

    public static final class style {
        public static int Theme_Subarena = 0x7f130274;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;

        private xml() { }
    }
}
