package com.tortevik.radio1063;

/** Resource IDs. In a full Android build these are generated from res/ at build time. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0028;
        public static int widget_label = 0x7f0d00e3;
        public static int connecting = 0x7f0d003d;
        public static int error_stream = 0x7f0d0062;
        public static int on_air = 0x7f0d00b3;
        public static int offline = 0x7f0d00b2;
        public static int play = 0x7f0d00b9;
        public static int pause = 0x7f0d00b6;
        public static int previous_station = 0x7f0d00ba;
        public static int next_station = 0x7f0d00b0;
        public static int manage_stations = 0x7f0d00a8;
        public static int add_station = 0x7f0d0026;
        public static int edit_station = 0x7f0d0050;
        public static int apply = 0x7f0d0029;
        public static int station_name = 0x7f0d00d1;
        public static int stream_url = 0x7f0d00d8;
        public static int stream_url_hint = 0x7f0d00d9;
        public static int save = 0x7f0d00c1;
        public static int a11y_move_up = 0x7f0d0004;
        public static int a11y_move_down = 0x7f0d0003;
        public static int a11y_delete = 0x7f0d0001;
        public static int stations_title = 0x7f0d00d3;
        public static int stations_footer = 0x7f0d00d2;
        public static int discover = 0x7f0d0046;
        public static int image_url = 0x7f0d006c;
        public static int pick_image = 0x7f0d00b8;
        public static int reset_artwork = 0x7f0d00bf;
        public static int broadcast = 0x7f0d002e;
        public static int does_background = 0x7f0d0047;
        public static int does_background_body = 0x7f0d0048;
        public static int does_car = 0x7f0d0049;
        public static int does_car_body = 0x7f0d004a;
        public static int does_list = 0x7f0d004d;
        public static int does_list_body = 0x7f0d004e;
        public static int does_data = 0x7f0d004b;
        public static int does_data_body = 0x7f0d004c;
        public static int channel_launch = 0x7f0d0037;
        public static int channel_playback = 0x7f0d0038;
        public static int settings_title = 0x7f0d00ca;
        public static int section_does = 0x7f0d00c8;
        public static int section_car = 0x7f0d00c5;
        public static int section_data = 0x7f0d00c7;
        public static int section_author = 0x7f0d00c4;
        public static int section_app = 0x7f0d00c3;
        public static int cellular_cost = 0x7f0d0036;
        public static int data_saver_off = 0x7f0d0042;
        public static int data_saver_metered = 0x7f0d0040;
        public static int data_saver_always = 0x7f0d003f;
        public static int data_saver_note = 0x7f0d0041;
        public static int autostart_label = 0x7f0d002c;
        public static int autostart_note = 0x7f0d002d;
        public static int rename_hint = 0x7f0d00bd;
        public static int rename_station = 0x7f0d00be;
        public static int a11y_language = 0x7f0d0002;
        public static int a11y_about = 0x7f0d0000;
        public static int about_title = 0x7f0d0025;
        public static int about_tagline = 0x7f0d0024;
        public static int about_body = 0x7f0d0022;
        public static int author = 0x7f0d002a;
        public static int author_role = 0x7f0d002b;
        public static int contact = 0x7f0d003e;
        public static int version = 0x7f0d00df;
        public static int about_footer = 0x7f0d0023;
        public static int section_current = 0x7f0d00c6;
        public static int stream_found = 0x7f0d00d6;
        public static int stream_invalid = 0x7f0d00d7;
        public static int stream_format = 0x7f0d00d5;
        public static int paused = 0x7f0d00b7;
        public static int other_stations = 0x7f0d00b5;
        public static int retry = 0x7f0d00c0;
        public static int welcome_title = 0x7f0d00e2;
        public static int welcome_subtitle = 0x7f0d00e1;
        public static int welcome_continue = 0x7f0d00e0;
        public static int open_on_start_label = 0x7f0d00b4;
        public static int a11y_mute = 0x7f0d0005;
        public static int a11y_unmute = 0x7f0d0006;
        public static int sleep_title = 0x7f0d00cd;
        public static int sleep_in = 0x7f0d00cb;
        public static int sleep_off = 0x7f0d00cc;
        public static int close = 0x7f0d003a;
        public static int check = 0x7f0d0039;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_radio = 0x7f07005e;
        public static int ic_widget_play = 0x7f070060;
        public static int ic_widget_pause = 0x7f07005f;
        public static int ic_launcher_monochrome = 0x7f07005d;
        public static int widget_bg = 0x7f0700bd;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class layout {
        private layout() {}
        public static int widget_radio = 0x7f0b003a;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class id {
        private id() {}
        public static int widget_root = 0x7f0800c0;
        public static int widget_station = 0x7f0800c1;
        public static int widget_subtitle = 0x7f0800c2;
        public static int widget_toggle = 0x7f0800c3;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class xml {
        private xml() {}
        public static int widget_info = 0x7f100002;
        public static int automotive_app_desc = 0x7f100000;
        public static int locales_config = 0x7f100001;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class style {
        private style() {}
        public static int Theme_AzRadioOnline = 0x7f0e0114;
    }

    /** Resource IDs. In a full Android build these are generated from res/ at build time. */
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
        public static int widget_bg = 0x7f05005d;
        public static int widget_ink = 0x7f05005e;
        public static int widget_ink_soft = 0x7f05005f;
    }
}
