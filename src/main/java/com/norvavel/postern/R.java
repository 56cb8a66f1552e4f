package com.norvavel.postern;

public final class R {
    private R() {
    }

    public static final class array {

        public static final int encryption_array = 0x7f010000;
        public static final int ip_accurate = 0x7f010001;
        public static final int ip_type = 0x7f010002;
        public static final int option_icon_array = 0x7f010003;
        public static final int options_vpnoff_array = 0x7f010004;
        public static final int options_vpnon_array = 0x7f010005;
        public static final int proxy_type_array = 0x7f010006;
        public static final int rule_action_array = 0x7f010007;
        public static final int rule_type_array = 0x7f010008;

        private array() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int action_search = 0x7f030000;
        public static final int drawer_shadow = 0x7f030001;
        public static final int ic_about_white = 0x7f030002;
        public static final int ic_dns_white = 0x7f030003;
        public static final int ic_drawer = 0x7f030004;
        public static final int ic_export_white = 0x7f030005;
        public static final int ic_hosts_black = 0x7f030006;
        public static final int ic_hosts_white = 0x7f030007;
        public static final int ic_import_white = 0x7f030008;
        public static final int ic_launcher = 0x7f030009;
        public static final int ic_log_white = 0x7f03000a;
        public static final int ic_proxy_group_black = 0x7f03000b;
        public static final int ic_proxy_group_white = 0x7f03000c;
        public static final int ic_rule_black = 0x7f03000d;
        public static final int ic_rule_white = 0x7f03000e;
        public static final int ic_sniffer_black = 0x7f03000f;
        public static final int ic_sniffer_white = 0x7f030010;
        public static final int ic_vpn_black = 0x7f030011;
        public static final int ic_vpn_switch = 0x7f030012;
        public static final int ic_vpn_white = 0x7f030013;

        private drawable() {
        }
    }

    public static final class id {
        public static final int address = 0x7f040000;
        public static final int cancel_dns = 0x7f040001;
        public static final int cancel_hostip = 0x7f040002;
        public static final int cancel_rule = 0x7f040003;
        public static final int cb_auto_get_ip = 0x7f040004;
        public static final int city_code = 0x7f040005;
        public static final int content_frame = 0x7f040006;
        public static final int country = 0x7f040007;
        public static final int delete_hostip = 0x7f040008;
        public static final int delete_rule = 0x7f040009;
        public static final int dns_auto = 0x7f04000a;
        public static final int dns_edit = 0x7f04000b;
        public static final int drawer_layout = 0x7f04000c;
        public static final int edit_selfip = 0x7f04000d;
        public static final int host_edit = 0x7f04000e;
        public static final int hosts_layout = 0x7f04000f;
        public static final int image_button_layout = 0x7f040010;
        public static final int import_local = 0x7f040011;
        public static final int import_progress_bar = 0x7f040012;
        public static final int import_url = 0x7f040013;
        public static final int ip_edit = 0x7f040014;
        public static final int ip_time = 0x7f040015;
        public static final int left_drawer = 0x7f040016;
        public static final int line_city_code = 0x7f040017;
        public static final int line_country_code = 0x7f040018;
        public static final int line_selfip = 0x7f040019;
        public static final int official_img = 0x7f04001a;
        public static final int password = 0x7f04001b;
        public static final int port = 0x7f04001c;
        public static final int proxy_group_layout = 0x7f04001d;
        public static final int proxy_group_name = 0x7f04001e;
        public static final int proxy_group_option_spinner = 0x7f04001f;
        public static final int proxy_layout = 0x7f040020;
        public static final int proxy_list_spinner = 0x7f040021;
        public static final int request_proxy = 0x7f040022;
        public static final int rl_button_image = 0x7f040023;
        public static final int rl_button_text_big = 0x7f040024;
        public static final int rl_button_text_small = 0x7f040025;
        public static final int rule_action_spinner = 0x7f040026;
        public static final int rule_delete = 0x7f040027;
        public static final int rule_insert_after = 0x7f040028;
        public static final int rule_insert_before = 0x7f040029;
        public static final int rule_layout = 0x7f04002a;
        public static final int rule_proxy_str = 0x7f04002b;
        public static final int rule_type_spinner = 0x7f04002c;
        public static final int save_dns = 0x7f04002d;
        public static final int save_hostip = 0x7f04002e;
        public static final int save_rule = 0x7f04002f;
        public static final int sniffer_conn = 0x7f040030;
        public static final int sniffer_layout = 0x7f040031;
        public static final int sniffer_packet = 0x7f040032;
        public static final int sniffer_record = 0x7f040033;
        public static final int sniffer_refresh = 0x7f040034;
        public static final int spinner_ip_accurate = 0x7f040035;
        public static final int spinner_ip_type = 0x7f040036;
        public static final int target_edit = 0x7f040037;
        public static final int timeout = 0x7f040038;
        public static final int tv_ccode = 0x7f040039;
        public static final int tv_ip_accurate = 0x7f04003a;
        public static final int tv_timeout = 0x7f04003b;
        public static final int url_input = 0x7f04003c;
        public static final int userguide_txt = 0x7f04003d;
        public static final int username = 0x7f04003e;
        public static final int view_ascii = 0x7f04003f;
        public static final int view_hex = 0x7f040040;
        public static final int view_hex_ascii = 0x7f040041;
        public static final int vpn_switch = 0x7f040042;

        private id() {
        }
    }

    public static final class layout {
        public static final int about = 0x7f050000;
        public static final int activity_main = 0x7f050001;
        public static final int dns_fragment = 0x7f050002;
        public static final int drawer_list_item = 0x7f050003;
        public static final int hosts_edit_fragment = 0x7f050004;
        public static final int hosts_fragment = 0x7f050005;
        public static final int image_button = 0x7f050006;
        public static final int import_fragment = 0x7f050007;
        public static final int proxy_edit = 0x7f050008;
        public static final int proxy_fragment = 0x7f050009;
        public static final int proxy_group_edit_fragment = 0x7f05000a;
        public static final int proxy_group_fragment = 0x7f05000b;
        public static final int rule_edit = 0x7f05000c;
        public static final int rule_fragment = 0x7f05000d;
        public static final int sniffer_fragment = 0x7f05000e;
        public static final int sniffer_view = 0x7f05000f;

        private layout() {
        }
    }

    public static final class menu {
        public static final int rule_view = 0x7f060000;
        public static final int sniffer_list = 0x7f060001;
        public static final int sniffer_view = 0x7f060002;

        private menu() {
        }
    }

    public static final class string {

        public static final int Or = 0x7f070000;
        public static final int about = 0x7f070001;
        public static final int accurate = 0x7f070002;
        public static final int addhosts = 0x7f070003;
        public static final int addproxy = 0x7f070004;
        public static final int addproxygroup = 0x7f070005;
        public static final int address = 0x7f070006;
        public static final int addrule = 0x7f070007;
        public static final int app_name = 0x7f070008;
        public static final int auto_getip = 0x7f070009;
        public static final int cancel = 0x7f07000a;
        public static final int city = 0x7f07000b;
        public static final int confirm = 0x7f07000c;
        public static final int confirm_no = 0x7f07000d;
        public static final int confirm_yes = 0x7f07000e;
        public static final int contact = 0x7f07000f;
        public static final int country = 0x7f070010;
        public static final int del_proxy_confirm = 0x7f070011;
        public static final int del_rule_confirm = 0x7f070012;
        public static final int delete = 0x7f070013;
        public static final int dns_auto_enable = 0x7f070014;
        public static final int dns_server_str = 0x7f070015;
        public static final int domain_warning = 0x7f070016;
        public static final int drawer_close = 0x7f070017;
        public static final int drawer_open = 0x7f070018;
        public static final int email = 0x7f070019;
        public static final int encryption = 0x7f07001a;
        public static final int facebook = 0x7f07001b;
        public static final int hostip_warning = 0x7f07001c;
        public static final int hostname = 0x7f07001d;
        public static final int import_fail = 0x7f07001e;
        public static final int import_file_invalid = 0x7f07001f;
        public static final int import_from_local = 0x7f070020;
        public static final int import_from_url = 0x7f070021;
        public static final int import_local_fail = 0x7f070022;
        public static final int import_success = 0x7f070023;
        public static final int import_url_dl_fail = 0x7f070024;
        public static final int import_url_invalid = 0x7f070025;
        public static final int import_url_open_fail = 0x7f070026;
        public static final int import_url_too_large = 0x7f070027;
        public static final int import_url_unknown = 0x7f070028;
        public static final int ip_accurate = 0x7f070029;
        public static final int ip_time = 0x7f07002a;
        public static final int ip_type = 0x7f07002b;
        public static final int ip_warning = 0x7f07002c;
        public static final int ipname = 0x7f07002d;
        public static final int name = 0x7f07002e;
        public static final int nextpage = 0x7f07002f;
        public static final int notify_msg = 0x7f070030;
        public static final int notify_title = 0x7f070031;
        public static final int official = 0x7f070032;
        public static final int ok = 0x7f070033;
        public static final int ota_enable_str = 0x7f070034;
        public static final int password = 0x7f070035;
        public static final int pc_being_used = 0x7f070036;
        public static final int pc_delete_fail = 0x7f070037;
        public static final int port = 0x7f070038;
        public static final int port_warning = 0x7f070039;
        public static final int prevpage = 0x7f07003a;
        public static final int proxy_group_name = 0x7f07003b;
        public static final int proxy_group_option = 0x7f07003c;
        public static final int proxy_group_string = 0x7f07003d;
        public static final int proxy_name_warning1 = 0x7f07003e;
        public static final int proxy_name_warning2 = 0x7f07003f;
        public static final int proxy_name_warning3 = 0x7f070040;
        public static final int proxy_str = 0x7f070041;
        public static final int proxy_string = 0x7f070042;
        public static final int proxy_type = 0x7f070043;
        public static final int request_proxy = 0x7f070044;
        public static final int rule_action_block = 0x7f070045;
        public static final int rule_action_direct = 0x7f070046;
        public static final int rule_action_direct_sniffer = 0x7f070047;
        public static final int rule_action_proxy = 0x7f070048;
        public static final int rule_action_proxy_sniffer = 0x7f070049;
        public static final int rule_action_smart = 0x7f07004a;
        public static final int rule_action_str = 0x7f07004b;
        public static final int rule_action_unknown = 0x7f07004c;
        public static final int rule_delete = 0x7f07004d;
        public static final int rule_insert_after = 0x7f07004e;
        public static final int rule_insert_before = 0x7f07004f;
        public static final int rule_string = 0x7f070050;
        public static final int rule_type_default = 0x7f070051;
        public static final int rule_type_domain = 0x7f070052;
        public static final int rule_type_domain_keyword = 0x7f070053;
        public static final int rule_type_domain_suffix = 0x7f070054;
        public static final int rule_type_geoip = 0x7f070055;
        public static final int rule_type_ipcidr = 0x7f070056;
        public static final int rule_type_str = 0x7f070057;
        public static final int rule_type_unknown = 0x7f070058;
        public static final int rule_unknown_proxy = 0x7f070059;
        public static final int rule_unknown_proxy_group = 0x7f07005a;
        public static final int rule_warning = 0x7f07005b;
        public static final int rule_warning2 = 0x7f07005c;
        public static final int rule_warning3 = 0x7f07005d;
        public static final int rule_warning4 = 0x7f07005e;
        public static final int save = 0x7f07005f;
        public static final int selfip = 0x7f070060;
        public static final int sniffer_conn = 0x7f070061;
        public static final int sniffer_enable_str = 0x7f070062;
        public static final int sniffer_fail = 0x7f070063;
        public static final int sniffer_local = 0x7f070064;
        public static final int sniffer_record = 0x7f070065;
        public static final int sniffer_refresh = 0x7f070066;
        public static final int target = 0x7f070067;
        public static final int target_str = 0x7f070068;
        public static final int timeout1 = 0x7f070069;
        public static final int timeout2 = 0x7f07006a;
        public static final int twitter = 0x7f07006b;
        public static final int userguide = 0x7f07006c;
        public static final int userguide_link = 0x7f07006d;
        public static final int username = 0x7f07006e;
        public static final int version = 0x7f07006f;
        public static final int view_ascii = 0x7f070070;
        public static final int view_hex = 0x7f070071;
        public static final int view_hex_ascii = 0x7f070072;
        public static final int vpn_off = 0x7f070073;
        public static final int vpn_on = 0x7f070074;

        private string() {
        }
    }
}
