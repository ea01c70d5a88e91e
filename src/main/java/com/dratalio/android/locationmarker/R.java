package com.dratalio.android.locationmarker;

public final class R {
    private R() {
    }

    public static final class array {
        public static int calc_attempts_value = 2130903040;
        public static int calc_bestmethod_text = 2130903041;
        public static int calc_bestmethod_val = 2130903042;
        public static int calc_fixes_value = 2130903043;
        public static int calc_interval_text = 2130903044;
        public static int calc_interval_value = 2130903045;
        public static int dateformat_text = 2130903046;
        public static int dateformat_value = 2130903047;
        public static int export_format_choice_lst = 2130903048;
        public static int export_format_choice_view = 2130903049;
        public static int export_location_choice = 2130903050;
        public static int language_text = 2130903051;
        public static int language_value = 2130903052;
        public static int list_row_menu = 2130903053;
        public static int month_sh_name = 2130903054;
        public static int timeformat_text = 2130903055;
        public static int timeformat_value = 2130903056;

        private array() {
        }
    }

    public static final class attr {
        public static int bkgPanelImage = 2130968700;
        public static int colorAppBar = 2130968838;
        public static int colorAppBarButton = 2130968839;
        public static int colorFrame = 2130968850;
        public static int colorGpsOffBkg = 2130968851;
        public static int colorGpsOnBkg = 2130968852;
        public static int colorListIcon = 2130968853;
        public static int colorListSelected = 2130968854;
        public static int colorLocationValueBkg = 2130968855;
        public static int colorLocationValueNormal = 2130968856;
        public static int colorLocationValueUnavail = 2130968857;
        public static int colorSatelliteFixed = 2130968890;
        public static int colorSatelliteFound = 2130968891;
        public static int colorSatelliteInview = 2130968892;
        public static int textStyle2 = 2130969916;

        private attr() {
        }
    }

    public static final class color {
        public static int colorAppBarButton_dark = 2131099695;
        public static int colorAppBarButton_light = 2131099696;
        public static int colorAppBar_dark = 2131099697;
        public static int colorAppBar_light = 2131099698;
        public static int colorBackground_dark = 2131099699;
        public static int colorBackground_light = 2131099700;
        public static int colorGpsOffBkg_dark = 2131099701;
        public static int colorGpsOffBkg_light = 2131099702;
        public static int colorGpsOnBkg_dark = 2131099703;
        public static int colorGpsOnBkg_light = 2131099704;
        public static int colorListIcon_dark = 2131099705;
        public static int colorListIcon_light = 2131099706;
        public static int colorListItemSelected_dark = 2131099707;
        public static int colorListItemSelected_light = 2131099708;
        public static int colorLocationValueAccent_dark = 2131099709;
        public static int colorLocationValueAccent_light = 2131099710;
        public static int colorLocationValueBkg_dark = 2131099711;
        public static int colorLocationValueBkg_light = 2131099712;
        public static int colorLocationValueBkg_light_copper = 2131099713;
        public static int colorLocationValueBkg_light_rust1 = 2131099714;
        public static int colorLocationValueNormal_dark = 2131099715;
        public static int colorLocationValueNormal_light = 2131099716;
        public static int colorLocationValueUnavail_dark = 2131099717;
        public static int colorLocationValueUnavail_light = 2131099718;
        public static int colorSatelliteFixed_dark = 2131099719;
        public static int colorSatelliteFixed_light = 2131099720;
        public static int colorSatelliteFound_dark = 2131099721;
        public static int colorSatelliteFound_light = 2131099722;
        public static int colorSatelliteInview_dark = 2131099723;
        public static int colorSatelliteInview_light = 2131099724;
        public static int windowBackground_dark = 2131100623;
        public static int windowBackground_light = 2131100624;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int appmenu_item_textsize = 2131165268;
        public static int bottom_bar_height = 2131165269;
        public static int content_horizontal_margin = 2131165281;
        public static int content_top_margin = 2131165282;
        public static int gps_enabled_txtsize = 2131165339;
        public static int llistitem_content_horizontal_margin = 2131165350;
        public static int llistitem_rowvalicon_size = 2131165351;
        public static int llistitem_section_left_margin = 2131165352;
        public static int llistitem_title_horizontal_padding = 2131165353;
        public static int llistitem_title_txtsize = 2131165354;
        public static int loc_name_txtsize = 2131165355;
        public static int loc_value_txtsize = 2131165356;
        public static int locview_content_horizontal_margin = 2131165357;
        public static int locview_name_textsize = 2131165358;
        public static int locview_value_textsize = 2131165359;
        public static int lview_sections_bottom_margin = 2131165360;
        public static int main_sections_bottom_margin = 2131165975;
        public static int sat_name_txtsize = 2131166233;
        public static int sat_panel_height = 2131166234;
        public static int sat_value_txtsize = 2131166235;
        public static int status_value_txtsize = 2131166236;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bevel2 = 2131230841;
        public static int bkg_dark_aluminium = 2131230842;
        public static int bkg_dark_copper = 2131230843;
        public static int bkg_dark_rust1 = 2131230844;
        public static int bkg_light_aluminium = 2131230845;
        public static int bkg_light_copper = 2131230846;
        public static int bkg_light_rust1 = 2131230847;
        public static int button_x_bkg = 2131230856;
        public static int button_x_bkg_noborder = 2131230857;
        public static int button_x_normal = 2131230858;
        public static int button_x_pressed = 2131230859;
        public static int horiz_separator = 2131230865;
        public static int ic_accuracy = 2131230866;
        public static int ic_altitude = 2131230867;
        public static int ic_calendar = 2131230870;
        public static int ic_cancel = 2131230877;
        public static int ic_delete = 2131230880;
        public static int ic_edit = 2131230881;
        public static int ic_export = 2131230884;
        public static int ic_exportimport = 2131230885;
        public static int ic_help = 2131230886;
        public static int ic_info = 2131230887;
        public static int ic_location_list = 2131230889;
        public static int ic_location_map = 2131230890;
        public static int ic_locationmark = 2131230891;
        public static int ic_locationsave = 2131230892;
        public static int ic_navigation_drawer = 2131230901;
        public static int ic_ok = 2131230902;
        public static int ic_restore = 2131230903;
        public static int ic_satelite = 2131230904;
        public static int ic_save = 2131230905;
        public static int ic_search = 2131230906;
        public static int ic_settings = 2131230908;
        public static int ic_share = 2131230909;
        public static int ic_sort = 2131230910;
        public static int ic_start = 2131230911;
        public static int ic_stop = 2131230912;

        private drawable() {
        }
    }

    public static final class id {
        public static int accuracy_ll = 2131296305;
        public static int accuracy_ll_ll = 2131296306;
        public static int accuracy_tv = 2131296307;
        public static int activity_location_list_and_view = 2131296330;
        public static int altacc_ll = 2131296337;
        public static int altitude_ll = 2131296338;
        public static int altitude_tv = 2131296339;
        public static int appVersion_tv = 2131296346;
        public static int author_tv = 2131296350;
        public static int bottom_filter_et = 2131296367;
        public static int bottom_panel_ll = 2131296368;
        public static int cancel_ib = 2131296377;
        public static int compact_view_cb = 2131296397;
        public static int container_ll = 2131296402;
        public static int content_ll = 2131296405;
        public static int content_settings = 2131296406;
        public static int csv_export_info_tv = 2131296413;
        public static int csv_mainpanel_ll = 2131296414;
        public static int datetime_ll = 2131296420;
        public static int datetime_tv = 2131296421;
        public static int datevalies_ll = 2131296422;
        public static int done_ib = 2131296442;
        public static int edit_ib = 2131296457;
        public static int ei_contentpanel_ll = 2131296460;
        public static int ei_itemcontent_1_1_ll = 2131296461;
        public static int ei_mainpanel_ll = 2131296462;
        public static int ei_restore_element_panel_ll = 2131296463;
        public static int ei_restore_panel_ll = 2131296464;
        public static int ei_save_panel_ll = 2131296465;
        public static int empty_list_tv = 2131296468;
        public static int expimp_v = 2131296478;
        public static int gps_onoff_tv = 2131296499;
        public static int gps_status_ll = 2131296500;
        public static int gpsvalues_ll = 2131296501;
        public static int imageView = 2131296523;
        public static int imageView55 = 2131296524;
        public static int itemImage = 2131296532;
        public static int itemText = 2131296533;
        public static int label_tv = 2131296537;
        public static int latilong_ll = 2131296539;
        public static int latitude_tv = 2131296540;
        public static int linearLayout = 2131296548;
        public static int linearLayout6 = 2131296549;
        public static int listview_lv = 2131296552;
        public static int loc_time_tv = 2131296553;
        public static int location_image_ll = 2131296555;
        public static int location_info_ll = 2131296556;
        public static int location_list_fragment = 2131296557;
        public static int location_list_ib = 2131296558;
        public static int location_list_lv = 2131296559;
        public static int location_save_ib = 2131296560;
        public static int location_startstop_ib = 2131296561;
        public static int location_values_ll = 2131296562;
        public static int location_view_fragment = 2131296563;
        public static int location_view_root_ll = 2131296564;
        public static int loclistsort_altitude = 2131296565;
        public static int loclistsort_date = 2131296566;
        public static int loclistsort_descend = 2131296567;
        public static int loclistsort_group = 2131296568;
        public static int loclistsort_latitude = 2131296569;
        public static int loclistsort_longitude = 2131296570;
        public static int loclistsort_none = 2131296571;
        public static int loclistsort_title = 2131296572;
        public static int longitude_tv = 2131296573;
        public static int main_v = 2131296576;
        public static int map_ib = 2131296577;
        public static int menu_ib = 2131296603;
        public static int menu_item_standard = 2131296604;
        public static int namevalues_ll = 2131296638;
        public static int note_et = 2131296657;
        public static int note_ll = 2131296658;
        public static int note_tv = 2131296659;
        public static int notevalues_ll = 2131296660;
        public static int rec_count_tv = 2131296709;
        public static int restore_date_tv = 2131296713;
        public static int restore_ib = 2131296714;
        public static int restore_tv = 2131296715;
        public static int rootContainer = 2131296722;
        public static int sat_fixed_tv = 2131296726;
        public static int sat_found_tv = 2131296727;
        public static int sat_inview_tv = 2131296728;
        public static int satellites_panel_ = 2131296729;
        public static int satellites_panel_ll = 2131296730;
        public static int satellites_view_ll = 2131296731;
        public static int sattmp1_iv = 2131296732;
        public static int sattmp2_iv = 2131296733;
        public static int sattmp3_iv = 2131296734;
        public static int save_ib = 2131296735;
        public static int selector_rb = 2131296761;
        public static int settings_v = 2131296762;
        public static int share_csv_ib = 2131296763;
        public static int share_db_ib = 2131296764;
        public static int share_kml_ib = 2131296765;
        public static int sort_group = 2131296780;
        public static int statustext_tv = 2131296802;
        public static int textView = 2131296830;
        public static int textView10 = 2131296831;
        public static int textView12 = 2131296832;
        public static int textView13 = 2131296833;
        public static int textView14 = 2131296834;
        public static int textView15 = 2131296835;
        public static int textView16 = 2131296836;
        public static int textView17 = 2131296837;
        public static int textView18 = 2131296838;
        public static int textView19 = 2131296839;
        public static int textView2 = 2131296840;
        public static int textView20 = 2131296841;
        public static int textView24 = 2131296842;
        public static int textView3 = 2131296843;
        public static int textView33 = 2131296844;
        public static int textView34 = 2131296845;
        public static int textView35 = 2131296846;
        public static int textView4 = 2131296847;
        public static int textView5 = 2131296848;
        public static int textView6 = 2131296849;
        public static int textView7 = 2131296850;
        public static int textView73 = 2131296851;
        public static int textView8 = 2131296852;
        public static int textView9 = 2131296853;
        public static int title_et = 2131296866;
        public static int title_ll = 2131296867;
        public static int title_tv = 2131296869;
        public static int updates_fix_tv = 2131296890;
        public static int updates_ll = 2131296891;
        public static int updates_total_tv = 2131296892;
        public static int weblink_tv = 2131296905;

        private id() {
        }
    }

    public static final class layout {
        public static int about_window = 2131492892;
        public static int activity_export_import = 2131492893;
        public static int activity_export_import_sou = 2131492894;
        public static int activity_location_list_and_view = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_settings = 2131492897;
        public static int listdlg = 2131492918;
        public static int listdlg_item = 2131492919;
        public static int location_list_fragment = 2131492920;
        public static int location_list_row = 2131492921;
        public static int location_list_sort = 2131492922;
        public static int location_view_fragment = 2131492923;
        public static int menu_container = 2131492945;
        public static int menu_item = 2131492946;
        public static int menu_item_llcompact = 2131492947;

        private layout() {
        }
    }

    public static final class menu {
        public static int locationlist_sort = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_author = 2131820571;
        public static int about_web_link = 2131820572;
        public static int about_web_name = 2131820573;
        public static int accuracy = 2131820574;
        public static int altitude = 2131820575;
        public static int app_name = 2131820577;
        public static int app_name_long = 2131820578;
        public static int appmenu_about = 2131820580;
        public static int appmenu_compact = 2131820581;
        public static int appmenu_help = 2131820582;
        public static int appmenu_settings = 2131820583;
        public static int appmenu_share_single = 2131820584;
        public static int appmenu_sort = 2131820585;
        public static int attempts = 2131820586;
        public static int bearing = 2131820587;
        public static int cancel = 2131820600;
        public static int ei_database = 2131820606;
        public static int ei_export_format_csv = 2131820607;
        public static int ei_export_format_database = 2131820608;
        public static int ei_export_format_gpx = 2131820609;
        public static int ei_export_format_kml = 2131820610;
        public static int ei_export_format_loc_title = 2131820611;
        public static int ei_export_format_maplnk = 2131820612;
        public static int ei_export_format_title = 2131820613;
        public static int ei_export_format_txt = 2131820614;
        public static int ei_exported_to_sd = 2131820615;
        public static int ei_howto_restore = 2131820616;
        public static int ei_import = 2131820617;
        public static int ei_import_csv = 2131820618;
        public static int ei_import_csv_quest = 2131820619;
        public static int ei_import_db_imported = 2131820620;
        public static int ei_import_db_quest = 2131820621;
        public static int ei_import_error_version = 2131820622;
        public static int ei_kml_export_l_layer = 2131820623;
        public static int ei_kml_export_l_single = 2131820624;
        public static int ei_not_saved_db = 2131820625;
        public static int ei_restore_db = 2131820626;
        public static int ei_restore_doyouwant = 2131820627;
        public static int ei_restore_intent = 2131820628;
        public static int ei_restore_intent_doyouwant = 2131820629;
        public static int ei_restore_sd = 2131820630;
        public static int ei_restored_sd = 2131820631;
        public static int ei_save_db_doyouwant = 2131820632;
        public static int ei_save_sd = 2131820633;
        public static int ei_save_sd_card = 2131820634;
        public static int ei_saved_db_date = 2131820635;
        public static int ei_saved_db_to_path = 2131820636;
        public static int ei_share_to = 2131820637;
        public static int ei_title_exportimport = 2131820638;
        public static int elapsedrealtimenanos = 2131820639;
        public static int empty_list = 2131820640;
        public static int err_file_read = 2131820641;
        public static int err_file_write = 2131820642;
        public static int err_import_empty_db = 2131820643;
        public static int err_import_error_msg = 2131820644;
        public static int err_import_wrongformat = 2131820645;
        public static int filter = 2131820652;
        public static int fixed = 2131820653;
        public static int flt_restore_db = 2131820654;
        public static int found = 2131820655;
        public static int info_gps_is_off = 2131820658;
        public static int inview = 2131820659;
        public static int latitude = 2131820661;
        public static int llm_delete = 2131820662;
        public static int llm_open = 2131820663;
        public static int llm_show_map = 2131820664;
        public static int llsort_altitude = 2131820665;
        public static int llsort_date = 2131820666;
        public static int llsort_descending = 2131820667;
        public static int llsort_dlg_title = 2131820668;
        public static int llsort_latitude = 2131820669;
        public static int llsort_londitude = 2131820670;
        public static int llsort_none = 2131820671;
        public static int llsort_title = 2131820672;
        public static int loc_time = 2131820673;
        public static int loc_title = 2131820674;
        public static int longitude = 2131820675;
        public static int month_sh_apr = 2131820715;
        public static int month_sh_aug = 2131820716;
        public static int month_sh_dec = 2131820717;
        public static int month_sh_feb = 2131820718;
        public static int month_sh_jan = 2131820719;
        public static int month_sh_jul = 2131820720;
        public static int month_sh_jun = 2131820721;
        public static int month_sh_mar = 2131820722;
        public static int month_sh_may = 2131820723;
        public static int month_sh_nov = 2131820724;
        public static int month_sh_oct = 2131820725;
        public static int month_sh_sep = 2131820726;
        public static int msg_db_cleared = 2131820727;
        public static int msg_example_data_created = 2131820728;
        public static int msg_example_data_progress_creating = 2131820729;
        public static int msg_import_itself = 2131820730;
        public static int msg_location_deleted = 2131820731;
        public static int msg_location_imported = 2131820732;
        public static int msg_location_importing = 2131820733;
        public static int msg_location_updated = 2131820734;
        public static int msg_need_location_perm = 2131820735;
        public static int msg_need_storage_perm = 2131820736;
        public static int msg_no_location_perm = 2131820737;
        public static int msg_no_storage_perm = 2131820738;
        public static int msg_quest_delete_location = 2131820739;
        public static int msg_sd_notmounted = 2131820740;
        public static int msg_wait = 2131820741;
        public static int no = 2131820810;
        public static int note = 2131820812;
        public static int ok = 2131820813;
        public static int pref_calc = 2131820819;
        public static int pref_calc_attempts_key = 2131820820;
        public static int pref_calc_attempts_sum = 2131820821;
        public static int pref_calc_attempts_tit = 2131820822;
        public static int pref_calc_bestaccuracy = 2131820823;
        public static int pref_calc_bestlast = 2131820824;
        public static int pref_calc_bestmethod_key = 2131820825;
        public static int pref_calc_bestmethod_sum = 2131820826;
        public static int pref_calc_bestmethod_tit = 2131820827;
        public static int pref_calc_fixes_key = 2131820828;
        public static int pref_calc_fixes_sum = 2131820829;
        public static int pref_calc_fixes_tit = 2131820830;
        public static int pref_calc_interval_fastest = 2131820831;
        public static int pref_calc_interval_key = 2131820832;
        public static int pref_calc_interval_sum = 2131820833;
        public static int pref_calc_interval_tit = 2131820834;
        public static int pref_clearall_key = 2131820835;
        public static int pref_clearall_sum = 2131820836;
        public static int pref_clearall_tit = 2131820837;
        public static int pref_dateformat_form1 = 2131820838;
        public static int pref_dateformat_form2 = 2131820839;
        public static int pref_dateformat_key = 2131820840;
        public static int pref_dateformat_sum = 2131820841;
        public static int pref_dateformat_tit = 2131820842;
        public static int pref_datetime = 2131820843;
        public static int pref_keepscreen_key = 2131820844;
        public static int pref_keepscreen_sum = 2131820845;
        public static int pref_keepscreen_tit = 2131820846;
        public static int pref_language_key = 2131820847;
        public static int pref_language_sum = 2131820848;
        public static int pref_language_tit = 2131820849;
        public static int pref_listcompact_key = 2131820850;
        public static int pref_local = 2131820851;
        public static int pref_restore_key = 2131820852;
        public static int pref_restore_sum = 2131820853;
        public static int pref_restore_tit = 2131820854;
        public static int pref_save_key = 2131820855;
        public static int pref_save_sum = 2131820856;
        public static int pref_save_tit = 2131820857;
        public static int pref_saverestore = 2131820858;
        public static int pref_screen = 2131820859;
        public static int pref_theme_dark_alumin = 2131820860;
        public static int pref_theme_dark_copper = 2131820861;
        public static int pref_theme_dark_rust1 = 2131820862;
        public static int pref_theme_key = 2131820863;
        public static int pref_theme_light_alumin = 2131820864;
        public static int pref_theme_light_copper = 2131820865;
        public static int pref_theme_light_rust1 = 2131820866;
        public static int pref_theme_sum = 2131820867;
        public static int pref_theme_tit = 2131820868;
        public static int pref_timeformat_key = 2131820869;
        public static int pref_timeformat_sum = 2131820870;
        public static int pref_timeformat_tit = 2131820871;
        public static int provider = 2131820873;
        public static int provider_gps = 2131820874;
        public static int provider_network = 2131820875;
        public static int provider_passive = 2131820876;
        public static int provider_unknown = 2131820877;
        public static int record_count = 2131820878;
        public static int second = 2131820883;
        public static int speed = 2131820886;
        public static int status = 2131820887;
        public static int status_calcbest = 2131820889;
        public static int status_fixed = 2131820890;
        public static int status_searching = 2131820891;
        public static int status_startingupdates = 2131820892;
        public static int status_waitinggps = 2131820893;
        public static int txt_not_available = 2131820895;
        public static int txt_off = 2131820896;
        public static int txt_on = 2131820897;
        public static int txt_save = 2131820898;
        public static int updates = 2131820899;
        public static int updates_fix = 2131820900;
        public static int used = 2131820901;
        public static int yes = 2131820904;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_dark = 2131886091;
        public static int AppTheme_dark_alumin = 2131886092;
        public static int AppTheme_dark_copper = 2131886093;
        public static int AppTheme_dark_rust1 = 2131886094;
        public static int AppTheme_light = 2131886095;
        public static int AppTheme_light_alumin = 2131886096;
        public static int AppTheme_light_copper = 2131886097;
        public static int AppTheme_light_rust1 = 2131886098;
        public static int app_bottompanel_button = 2131887349;
        public static int app_bottompanel_ll = 2131887350;
        public static int appmenu_container = 2131887351;
        public static int appmenu_item = 2131887352;
        public static int appmenu_item_container = 2131887353;
        public static int appmenu_item_img = 2131887354;
        public static int appmenu_item_text = 2131887355;
        public static int ei_contentpanel = 2131887356;
        public static int ei_itemcontent = 2131887357;
        public static int ei_itemcontent_button = 2131887358;
        public static int ei_itemcontent_text = 2131887359;
        public static int ei_mainpanel = 2131887360;
        public static int ei_title_txt = 2131887361;
        public static int gps_disabled_text = 2131887362;
        public static int gps_enabled_text = 2131887363;
        public static int gps_status_container = 2131887364;
        public static int llistitem_container = 2131887365;
        public static int llistitem_date_value_text = 2131887366;
        public static int llistitem_title_value_text = 2131887367;
        public static int llistitem_value_icon = 2131887368;
        public static int llistitem_value_text = 2131887369;
        public static int loc_name_text = 2131887370;
        public static int loc_value_date_text = 2131887371;
        public static int loc_value_text = 2131887372;
        public static int loc_value_text_container = 2131887373;
        public static int loc_view_date_value_text = 2131887374;
        public static int loc_view_name_text = 2131887375;
        public static int loc_view_value_text = 2131887376;
        public static int sat_name_text = 2131887377;
        public static int sat_value_text = 2131887378;
        public static int status_value_text = 2131887379;

        private style() {
        }
    }

    public static final class styleable {
        public static int AppTheme_bkgPanelImage = 0;
        public static int AppTheme_colorAppBar = 1;
        public static int AppTheme_colorAppBarButton = 2;
        public static int AppTheme_colorFrame = 3;
        public static int AppTheme_colorGpsOffBkg = 4;
        public static int AppTheme_colorGpsOnBkg = 5;
        public static int AppTheme_colorListIcon = 6;
        public static int AppTheme_colorListSelected = 7;
        public static int AppTheme_colorLocationValueBkg = 8;
        public static int AppTheme_colorLocationValueNormal = 9;
        public static int AppTheme_colorLocationValueUnavail = 10;
        public static int AppTheme_colorSatelliteFixed = 11;
        public static int AppTheme_colorSatelliteFound = 12;
        public static int AppTheme_colorSatelliteInview = 13;
        public static int AppTheme_textStyle2 = 14;
        public static int[] AppTheme = new int[]{
                R.attr.bkgPanelImage,
                R.attr.colorAppBar,
                R.attr.colorAppBarButton,
                R.attr.colorFrame,
                R.attr.colorGpsOffBkg,
                R.attr.colorGpsOnBkg,
                R.attr.colorListIcon,
                R.attr.colorListSelected,
                R.attr.colorLocationValueBkg,
                R.attr.colorLocationValueNormal,
                R.attr.colorLocationValueUnavail,
                R.attr.colorSatelliteFixed,
                R.attr.colorSatelliteFound,
                R.attr.colorSatelliteInview,
                R.attr.textStyle2
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static int lm_external_path = 2132017152;
        public static int settings = 2132017157;

        private xml() {
        }
    }
}
