package eu.vellezo.nebo;

public final class R {
    private R() {}
    public static final class anim {
        public static int drift_in = 2130771968;
        public static int drift_out = 2130771969;
        public static int fade_in_slow = 2130771970;
        public static int fade_out_slow = 2130771971;
        public static int peek_in = 2130771972;
        public static int rain_in = 2130771973;
        public static int rain_out = 2130771974;
        public static int sink_interp = 2130771975;
        public static int snow_in = 2130771976;
        public static int snow_out = 2130771977;
        private anim() {}
    }

    public static final class color {
        public static int accent = 2130903040;
        public static int bg = 2130903041;
        public static int ink = 2130903057;
        public static int muted = 2130903058;
        private color() {}
    }

    public static final class drawable {
        public static int frog_base_blink = 2131034131;
        public static int frog_base_croak = 2131034132;
        public static int frog_base_l = 2131034133;
        public static int frog_base_r = 2131034134;
        public static int frog_base_sleepy = 2131034135;
        public static int frog_base_yawn = 2131034136;
        public static int frog_scarf_blink = 2131034137;
        public static int frog_scarf_croak = 2131034138;
        public static int frog_scarf_l = 2131034139;
        public static int frog_scarf_r = 2131034140;
        public static int frog_scarf_sleepy = 2131034141;
        public static int frog_scarf_yawn = 2131034142;
        public static int frog_shades_croak = 2131034143;
        public static int frog_shades_l = 2131034144;
        public static int frog_shades_r = 2131034145;
        public static int frog_shades_yawn = 2131034146;
        public static int frog_umb_blink = 2131034147;
        public static int frog_umb_croak = 2131034148;
        public static int frog_umb_l = 2131034149;
        public static int frog_umb_r = 2131034150;
        public static int frog_umb_sleepy = 2131034151;
        public static int frog_umb_yawn = 2131034152;
        public static int ic_launcher_bg = 2131034155;
        public static int ic_launcher_fg = 2131034156;
        public static int ic_launcher_mono = 2131034157;
        public static int launch_bg = 2131034159;
        public static int splash = 2131034172;
        public static int splash_icon = 2131034173;
        public static int splash_logo = 2131034174;
        public static int widget_preview_small = 2131034175;
        public static int widget_preview_wide = 2131034176;
        public static int wx_cloud = 2131034177;
        public static int wx_night = 2131034178;
        public static int wx_npartly = 2131034179;
        public static int wx_partly = 2131034180;
        public static int wx_rain = 2131034181;
        public static int wx_snow = 2131034182;
        public static int wx_storm = 2131034183;
        public static int wx_sun = 2131034184;
        private drawable() {}
    }

    public static final class id {
        public static int art = 2131099689;
        public static int art_night = 2131099690;
        public static int frog_life = 2131099713;
        public static int frog_peek = 2131099714;
        public static int frog_sink = 2131099715;
        public static int frog_still = 2131099716;
        public static int fx_drift = 2131099717;
        public static int fx_drift2 = 2131099718;
        public static int fx_fade = 2131099719;
        public static int fx_fade2 = 2131099720;
        public static int fx_rain = 2131099721;
        public static int fx_rain2 = 2131099722;
        public static int fx_snow = 2131099723;
        public static int fx_snow2 = 2131099724;
        public static int layer = 2131099730;
        public static int root = 2131099743;
        private id() {}
    }

    public static final class integer {
        public static int vis_day = 2131165186;
        public static int vis_night = 2131165187;
        private integer() {}
    }

    public static final class layout {
        public static int widget_art = 2131230729;
        public static int widget_empty = 2131230730;
        public static int widget_frog_life = 2131230731;
        public static int widget_layer = 2131230732;
        public static int widget_preview_small = 2131230733;
        public static int widget_preview_wide = 2131230734;
        public static int widget_zaba_b = 2131230735;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int asset_statements = 2131361793;
        public static int config_hint = 2131361812;
        public static int config_title = 2131361813;
        public static int site_url = 2131361821;
        public static int widget_desc = 2131361824;
        public static int widget_small = 2131361825;
        public static int widget_wide = 2131361826;
        private string() {}
    }

    public static final class style {
        public static int Launch = 2131427328;
        private style() {}
    }

    public static final class xml {
        public static int filepaths = 2131558400;
        public static int widget_small = 2131558402;
        public static int widget_wide = 2131558403;
        private xml() {}
    }
}
