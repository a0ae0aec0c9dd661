package com.jaldatia.qiblacompass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060001;
        public static final int gray=0x7f060002;
        public static final int red=0x7f060000;
    }
    public static final class dimen {
        public static final int about_text_padding=0x7f070007;
        public static final int about_text_size=0x7f07000b;
        public static final int expandable_list_item_height=0x7f070004;
        public static final int expandable_list_item_padding_right=0x7f070005;
        public static final int list_item_padding_bottom=0x7f070002;
        public static final int list_item_padding_left=0x7f070003;
        public static final int list_item_padding_right=0x7f070001;
        public static final int list_item_padding_top=0x7f070000;
        public static final int location=0x7f07000a;
        public static final int notification_medium_text_size=0x7f070009;
        public static final int notification_text_size=0x7f070008;
        public static final int orientation=0x7f07000d;
        public static final int small_text_size=0x7f07000c;
        public static final int version_padding=0x7f070006;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int arrow=0x7f020001;
        public static final int background=0x7f020002;
        public static final int frame=0x7f020003;
        public static final int help=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int leather=0x7f020006;
        public static final int rosetta=0x7f020007;
        public static final int settings=0x7f020008;
    }
    public static final class id {
        public static final int ad=0x7f090002;
        public static final int arrowImage=0x7f09000b;
        public static final int compassImage=0x7f09000a;
        public static final int frameImage=0x7f090009;
        public static final int layout=0x7f090000;
        public static final int location_text_line2=0x7f090004;
        public static final int mainLayout=0x7f090001;
        public static final int noLocationLayout=0x7f090005;
        public static final int noLocationText=0x7f090006;
        public static final int qiblaFrameLayout=0x7f090007;
        public static final int qiblaLayout=0x7f090008;
        public static final int textLayout=0x7f090003;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int help=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int about_menu_title=0x7f080003;
        public static final int about_text=0x7f080013;
        public static final int about_title_text=0x7f080012;
        public static final int app_name=0x7f080000;
        public static final int default_location_text=0x7f080006;
        public static final int geo_location_info=0x7f080007;
        public static final int gps_pref_key=0x7f080014;
        public static final int gps_prompt=0x7f08000e;
        public static final int gps_status=0x7f08000c;
        public static final int gps_status_summary=0x7f08000d;
        public static final int gps_summary=0x7f08000f;
        public static final int latitude_north=0x7f080008;
        public static final int latitude_south=0x7f080009;
        public static final int longitude_east=0x7f08000a;
        public static final int longitude_west=0x7f08000b;
        public static final int no_location_yet=0x7f080005;
        public static final int prefs_menu_title=0x7f080002;
        public static final int release_date=0x7f080016;
        public static final int screen_down_text=0x7f080004;
        public static final int settings_label=0x7f080001;
        public static final int state_location_pref_key=0x7f080015;
        public static final int state_location_summary=0x7f080011;
        public static final int state_location_title=0x7f080010;
        public static final int version=0x7f080017;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
    public static final class array {
        public static final int state_keys=0x7f050001;
        public static final int state_names=0x7f050000;
    }
}
