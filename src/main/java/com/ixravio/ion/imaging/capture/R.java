package com.ixravio.ion.imaging.capture;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static final int large_layout = 2131034115;
    }

    public static final class color {
        private color() {
        }

        public static final int transparent_background = 2131099876;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int demographics_alpha = 2131165285;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int accept_button_background = 2131230799;
        public static final int camera_switch = 2131230827;
        public static final int checkbox = 2131230832;
        public static final int reject_button_background = 2131230947;
    }

    public static final class id {
        private id() {
        }

        public static final int accept_button = 2131361815;
        public static final int accept_button_background = 2131361816;
        public static final int accept_reject_anchor = 2131361817;
        public static final int accept_reject_container = 2131361818;
        public static final int button_layout_container = 2131361929;
        public static final int camera_preview = 2131361932;
        public static final int camera_view = 2131361933;
        public static final int demographics_container = 2131361971;
        public static final int demographics_webview = 2131361972;
        public static final int flash_view = 2131362021;
        public static final int flip_camera = 2131362023;
        public static final int image_info_list_view = 2131362052;
        public static final int image_info_title_field = 2131362053;
        public static final int preview_image_view = 2131362150;
        public static final int processing_spinner = 2131362151;
        public static final int reject_button = 2131362161;
        public static final int reject_button_background = 2131362162;
        public static final int save_menu_item = 2131362171;
        public static final int shutter_button = 2131362202;
        public static final int shutter_button_container = 2131362203;
        public static final int toolbar = 2131362270;
        public static final int toolbarShadow = 2131362271;
        public static final int torch_toggle = 2131362274;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_camera = 2131558432;
        public static final int content_type_list_item = 2131558445;
        public static final int fragment_buttons = 2131558452;
        public static final int fragment_buttons_reverse = 2131558453;
        public static final int fragment_capture = 2131558454;
        public static final int fragment_capture_camerax = 2131558455;
        public static final int fragment_capture_reverse = 2131558456;
        public static final int image_details_dialog = 2131558461;
    }

    public static final class menu {
        private menu() {
        }

        public static final int save_menu = 2131623942;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_camera_alt_white_24dp = 2131689472;
        public static final int ic_flash_on_white = 2131689473;
        public static final int ic_folder_grey600 = 2131689474;
        public static final int ic_radio_button_off_grey600 = 2131689492;
        public static final int ic_radio_button_on_grey600 = 2131689493;
        public static final int ui_camera_no = 2131689494;
        public static final int ui_camera_yes = 2131689495;
    }

    public static final class string {
        private string() {
        }

        public static final int alert_confirm = 2131820613;
        public static final int cannot_access_camera_message = 2131820647;
        public static final int cannot_access_camera_title = 2131820648;
        public static final int content_description_accept_button = 2131820652;
        public static final int content_description_image_preview = 2131820653;
        public static final int content_description_reject_button = 2131820654;
        public static final int content_description_shutter_button = 2131820655;
        public static final int image_details_content_type_label = 2131820702;
        public static final int image_details_name_label = 2131820703;
        public static final int image_details_title = 2131820704;
        public static final int no_rear_camera_text = 2131820740;
        public static final int no_rear_camera_title = 2131820741;
        public static final int save_button_title = 2131820796;
        public static final int upload_error = 2131820845;
        public static final int upload_error_title = 2131820846;
        public static final int upload_transaction_error = 2131820847;
    }

}
