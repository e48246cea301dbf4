package com.bravadex.solarmonitor;

public final class R {

    public static final class xml {
        public static final int solar_widget_info = 2131034112;
    }

    public static final class drawable {
        public static final int widget_glass_bg = 2130771968;
        public static final int widget_pill_bg = 2130771969;
        public static final int widget_progress_bar = 2130771970;
        public static final int widget_tile_bg = 2130771971;
    }

    public static final class id {
        public static final int widget_badge = 2130837504;
        public static final int widget_bar = 2130837505;
        public static final int widget_bat_box = 2130837506;
        public static final int widget_bat_meta = 2130837507;
        public static final int widget_batv = 2130837508;
        public static final int widget_bestv = 2130837509;
        public static final int widget_cur = 2130837510;
        public static final int widget_energy = 2130837511;
        public static final int widget_lbl_i = 2130837512;
        public static final int widget_lbl_p = 2130837513;
        public static final int widget_lbl_v = 2130837514;
        public static final int widget_peaki = 2130837515;
        public static final int widget_peakp = 2130837516;
        public static final int widget_power = 2130837517;
        public static final int widget_refresh = 2130837518;
        public static final int widget_root = 2130837519;
        public static final int widget_soc = 2130837520;
        public static final int widget_tile_i = 2130837521;
        public static final int widget_tile_p = 2130837522;
        public static final int widget_tile_v = 2130837523;
        public static final int widget_tiles_row = 2130837524;
        public static final int widget_time = 2130837525;
        public static final int widget_title = 2130837526;
        public static final int widget_volt = 2130837527;
        public static final int widget_weather = 2130837528;
    }

    public static final class layout {
        public static final int widget_solar = 2130903040;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
    }
}
