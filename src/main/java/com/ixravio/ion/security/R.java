package com.ixravio.ion.security;

public final class R {
    private R() {}

    public static final class array {
        public static final int com_google_android_gms_fonts_certs = 0x7f030001;
        public static final int com_google_android_gms_fonts_certs_dev = 0x7f030002;
        public static final int com_google_android_gms_fonts_certs_prod = 0x7f030003;
        public static final int preloaded_fonts = 0x7f030009;
        private array() {}
    }
    public static final class dimen {
        public static final int pin_error_padding_btn_visible = 0x7f070085;
        public static final int pin_normal_padding_btn_visible = 0x7f070086;
        public static final int pin_padding_btn_invisible = 0x7f070087;
        private dimen() {}
    }
    public static final class drawable {
        public static final int access_code_drop_shadow = 0x7f080050;
        public static final int biometric_wizard_button = 0x7f080057;
        public static final int emergency_button_desc = 0x7f080073;
        public static final int emergency_button_enabled = 0x7f080074;
        public static final int emergency_button_pressed = 0x7f080075;
        public static final int ic_action_new = 0x7f08007f;
        public static final int nc_phone = 0x7f0800d0;
        public static final int pin_blank_block_transition = 0x7f0800df;
        public static final int pin_layout_block = 0x7f0800e0;
        public static final int pin_layout_dash = 0x7f0800e1;
        public static final int tenant_list_background = 0x7f0800ec;
        public static final int tenant_multi_user = 0x7f0800ed;
        public static final int user_profile = 0x7f0800f1;
        private drawable() {}
    }
    public static final class font {
        public static final int roboto = 0x7f090000;
        public static final int roboto_medium = 0x7f090001;
        private font() {}
    }
    public static final class id {
        public static final int PinMessageTextArea = 0x7f0a0005;
        public static final int banner_bar = 0x7f0a0066;
        public static final int banner_image = 0x7f0a0067;
        public static final int biometric_information = 0x7f0a006e;
        public static final int biometric_skip_menu = 0x7f0a006f;
        public static final int biometric_unable_message = 0x7f0a0070;
        public static final int biometric_unlock_switch = 0x7f0a0071;
        public static final int biometric_unlock_switch_setting = 0x7f0a0072;
        public static final int biometrics_section_footer = 0x7f0a0073;
        public static final int biometrics_text_view = 0x7f0a0074;
        public static final int btnDoNotHaveCode = 0x7f0a0080;
        public static final int btnSubmit = 0x7f0a0081;
        public static final int btn_change_pin = 0x7f0a0082;
        public static final int btn_create_pin = 0x7f0a0083;
        public static final int btn_pin_service_unavailable = 0x7f0a0084;
        public static final int btn_pin_wizard = 0x7f0a0085;
        public static final int btn_remove_pin = 0x7f0a0086;
        public static final int button_layout = 0x7f0a0088;
        public static final int editTextAccessCode = 0x7f0a00cb;
        public static final int emergency_call_pin_button = 0x7f0a00cf;
        public static final int errorDetailTextView = 0x7f0a00d2;
        public static final int errorImageView = 0x7f0a00d3;
        public static final int errorTextMessageView = 0x7f0a00d4;
        public static final int gettingStartedBody = 0x7f0a00eb;
        public static final int gettingStartedHeader = 0x7f0a00ec;
        public static final int getting_started_button_enter = 0x7f0a00ed;
        public static final int homeWebView = 0x7f0a00f8;
        public static final int imageFrame = 0x7f0a0103;
        public static final int inter_continue_button = 0x7f0a0109;
        public static final int inter_domain = 0x7f0a010a;
        public static final int inter_emergency_call_button = 0x7f0a010b;
        public static final int inter_full_name = 0x7f0a010c;
        public static final int inter_username = 0x7f0a010d;
        public static final int ionSettingsListView = 0x7f0a010f;
        public static final int loginWebView = 0x7f0a011f;
        public static final int login_frame_content = 0x7f0a0120;
        public static final int login_info_banner = 0x7f0a0121;
        public static final int logoutButton = 0x7f0a0122;
        public static final int logout_cancel_button = 0x7f0a0123;
        public static final int logout_continue_button = 0x7f0a0124;
        public static final int logout_domain = 0x7f0a0125;
        public static final int logout_remind_switch = 0x7f0a0126;
        public static final int menu_emergency_call = 0x7f0a012c;
        public static final int menu_item_about_app = 0x7f0a012d;
        public static final int menu_item_add_location = 0x7f0a012e;
        public static final int menu_item_change_location = 0x7f0a012f;
        public static final int menu_item_logout = 0x7f0a0130;
        public static final int menu_item_refresh = 0x7f0a0131;
        public static final int menu_item_switch_app = 0x7f0a0132;
        public static final int menu_session_end_item_login = 0x7f0a0133;
        public static final int pin_cancel_button = 0x7f0a0154;
        public static final int pin_content_layout = 0x7f0a0155;
        public static final int pin_continue_button = 0x7f0a0156;
        public static final int pin_entry_area = 0x7f0a0157;
        public static final int pin_entry_field = 0x7f0a0158;
        public static final int pin_entry_fragment = 0x7f0a0159;
        public static final int pin_error_message_area = 0x7f0a015a;
        public static final int pin_message_text_area = 0x7f0a015b;
        public static final int pin_name_display = 0x7f0a015c;
        public static final int pin_remind_switch = 0x7f0a015d;
        public static final int pin_remove_button = 0x7f0a015e;
        public static final int pin_tenant_display = 0x7f0a015f;
        public static final int prodBanner = 0x7f0a0168;
        public static final int removeFingerprintButton = 0x7f0a0173;
        public static final int retryButton = 0x7f0a0175;
        public static final int sharedTenantImage = 0x7f0a0193;
        public static final int tenantInitial = 0x7f0a01c7;
        public static final int tenantList = 0x7f0a01c8;
        public static final int tenant_domain_name_full = 0x7f0a01c9;
        public static final int tenant_domain_name_pretty = 0x7f0a01ca;
        public static final int tenant_idsp_description = 0x7f0a01cb;
        public static final int tenant_name = 0x7f0a01cc;
        public static final int titleTextView = 0x7f0a01da;
        public static final int txtAccessCode = 0x7f0a01eb;
        public static final int use_biometrics_button = 0x7f0a01f0;
        public static final int vw_change_pin_footer = 0x7f0a01fa;
        public static final int vw_create_pin_footer = 0x7f0a01fb;
        public static final int vw_pin_service_unavailable_footer = 0x7f0a01fc;
        public static final int vw_remove_pin_footer = 0x7f0a01fd;
        public static final int vw_security_settings = 0x7f0a01fe;
        private id() {}
    }
    public static final class layout {
        public static final int access_code_activity_screen = 0x7f0d001c;
        public static final int activity_biometric_authentication = 0x7f0d001e;
        public static final int activity_biometric_create_wizard = 0x7f0d001f;
        public static final int activity_getting_started = 0x7f0d0021;
        public static final int activity_locked_interstitial = 0x7f0d0023;
        public static final int activity_login_screen = 0x7f0d0024;
        public static final int activity_manage_security_settings = 0x7f0d0025;
        public static final int activity_pin_create_wizard = 0x7f0d0027;
        public static final int activity_session_ended = 0x7f0d0028;
        public static final int activity_settings = 0x7f0d0029;
        public static final int activity_tenant_management = 0x7f0d002a;
        public static final int dialog_logout_action_inter = 0x7f0d0031;
        public static final int fragment_pin_entry = 0x7f0d003b;
        public static final int home_activity_screen = 0x7f0d003c;
        public static final int pin_activity_screen = 0x7f0d0052;
        public static final int pin_wizard_remove_pin = 0x7f0d0053;
        public static final int tenant_group = 0x7f0d006b;
        public static final int tenant_selection_view = 0x7f0d006c;
        public static final int webview_error = 0x7f0d006d;
        public static final int webview_loading = 0x7f0d006e;
        private layout() {}
    }
    public static final class menu {
        public static final int access_code = 0x7f0e0000;
        public static final int biometric_skip_menu = 0x7f0e0001;
        public static final int getting_started = 0x7f0e0002;
        public static final int login = 0x7f0e0003;
        public static final int main = 0x7f0e0004;
        public static final int pin = 0x7f0e0005;
        public static final int sso_interstitial_menu = 0x7f0e0007;
        public static final int sso_session_end_menu = 0x7f0e0008;
        public static final int tenant_selection_menu = 0x7f0e0009;
        private menu() {}
    }
    public static final class plurals {
        public static final int version_expiring_body = 0x7f100001;
        public static final int version_expiring_body_unsaved = 0x7f100002;
        private plurals() {}
    }
    public static final class string {
        public static final int about_app_menu_item = 0x7f11001f;
        public static final int access_code = 0x7f110022;
        public static final int access_code_0_transaction_invalid = 0x7f110023;
        public static final int access_code_1_transaction_missing_fields = 0x7f110024;
        public static final int access_code_2_authentication = 0x7f110025;
        public static final int access_code_3_authorization = 0x7f110026;
        public static final int access_code_already_claimed_message = 0x7f110027;
        public static final int access_code_error = 0x7f110028;
        public static final int access_code_expired_message = 0x7f110029;
        public static final int access_code_intended_for_another_user_message = 0x7f11002a;
        public static final int access_code_nonexistent_device = 0x7f11002b;
        public static final int access_code_nonprod = 0x7f11002c;
        public static final int access_code_not_valid_message = 0x7f11002d;
        public static final int access_code_revoked_message = 0x7f11002e;
        public static final int access_code_unsupported_region = 0x7f11002f;
        public static final int access_deprovision_error_message = 0x7f110030;
        public static final int access_deprovision_error_unauthorized = 0x7f110031;
        public static final int access_deprovisioned_in_app_or_unlock_message = 0x7f110032;
        public static final int access_deprovisioned_ok = 0x7f110033;
        public static final int access_deprovisioned_on_badge_select_message = 0x7f110034;
        public static final int access_deprovisioned_title = 0x7f110035;
        public static final int action_log = 0x7f110039;
        public static final int action_log_read = 0x7f11003a;
        public static final int action_settings = 0x7f11003f;
        public static final int application_authorization_body = 0x7f11004a;
        public static final int application_authorization_title = 0x7f11004b;
        public static final int badge_screen_title = 0x7f11004e;
        public static final int biometric_bar = 0x7f11004f;
        public static final int biometric_create_button = 0x7f110050;
        public static final int biometric_create_help_message = 0x7f110051;
        public static final int biometric_created_title = 0x7f110052;
        public static final int biometric_device_cannot_support_message = 0x7f110053;
        public static final int biometric_done_button = 0x7f110054;
        public static final int biometric_prompt_button_unlock = 0x7f110055;
        public static final int biometric_prompt_title_unlock = 0x7f110056;
        public static final int biometric_setup_create_biometric_message = 0x7f110057;
        public static final int biometric_setup_skip_button_text = 0x7f110058;
        public static final int biometric_setup_title = 0x7f110059;
        public static final int biometric_success_message = 0x7f11005a;
        public static final int biometric_unlock = 0x7f11005b;
        public static final int biometric_unlock_title = 0x7f11005c;
        public static final int button_title_no_access_code = 0x7f11005e;
        public static final int button_title_submit_access_code = 0x7f11005f;
        public static final int emergency_call = 0x7f110083;
        public static final int enable_federal_description = 0x7f110084;
        public static final int enable_federal_title = 0x7f110085;
        public static final int full_name = 0x7f110092;
        public static final int getting_started_about_app_menu_item = 0x7f110096;
        public static final int getting_started_activity_title = 0x7f110097;
        public static final int getting_started_body = 0x7f110098;
        public static final int getting_started_button_enter = 0x7f110099;
        public static final int getting_started_heading = 0x7f11009a;
        public static final int inter_cancel_button = 0x7f1100a1;
        public static final int inter_continue_button = 0x7f1100a2;
        public static final int inter_logout_button = 0x7f1100a3;
        public static final int inter_logout_text = 0x7f1100a4;
        public static final int inter_logout_title = 0x7f1100a5;
        public static final int inter_logout_with_space = 0x7f1100a6;
        public static final int inter_reminder = 0x7f1100a7;
        public static final int lock_session_option = 0x7f1100a9;
        public static final int login_dialog_no_tenant_title = 0x7f1100aa;
        public static final int login_info_inactivity = 0x7f1100ab;
        public static final int login_info_locked = 0x7f1100ac;
        public static final int login_notification_icon_content_desc = 0x7f1100ad;
        public static final int login_progress_connecting_to_app_server = 0x7f1100ae;
        public static final int login_progress_connecting_to_app_server_delayed = 0x7f1100af;
        public static final int login_progress_connecting_to_domain = 0x7f1100b0;
        public static final int login_progress_connecting_to_domain_delayed = 0x7f1100b1;
        public static final int login_progress_finishing_delay = 0x7f1100b2;
        public static final int login_progress_finishing_starting_session = 0x7f1100b3;
        public static final int login_progress_starting_login = 0x7f1100b4;
        public static final int login_screen_logout_dialog_message_format = 0x7f1100b5;
        public static final int login_screen_logout_dialog_message_no_user_format = 0x7f1100b6;
        public static final int login_screen_logout_dialog_title = 0x7f1100b7;
        public static final int login_title_select_change_location = 0x7f1100b8;
        public static final int more_information_button = 0x7f1100c1;
        public static final int pin_bar = 0x7f1100cc;
        public static final int pin_change_activity_title = 0x7f1100cd;
        public static final int pin_change_title = 0x7f1100ce;
        public static final int pin_changed_title = 0x7f1100cf;
        public static final int pin_confirm_change_pin = 0x7f1100d0;
        public static final int pin_confirm_pin = 0x7f1100d1;
        public static final int pin_created_title = 0x7f1100d2;
        public static final int pin_does_not_match = 0x7f1100d3;
        public static final int pin_done_button = 0x7f1100d4;
        public static final int pin_duration_exceeded = 0x7f1100d5;
        public static final int pin_duration_exceeded_title = 0x7f1100d6;
        public static final int pin_enter_current_pin = 0x7f1100d7;
        public static final int pin_incorrect_pin_entered = 0x7f1100d8;
        public static final int pin_maximum_attempts_exceeded = 0x7f1100d9;
        public static final int pin_name_display_format = 0x7f1100da;
        public static final int pin_obvious_pin_continue_button = 0x7f1100db;
        public static final int pin_obvious_pin_message = 0x7f1100dc;
        public static final int pin_obvious_pin_title = 0x7f1100dd;
        public static final int pin_remind_off = 0x7f1100de;
        public static final int pin_remind_on = 0x7f1100df;
        public static final int pin_remove_message = 0x7f1100e0;
        public static final int pin_remove_title = 0x7f1100e1;
        public static final int pin_service_unavailable_button_text = 0x7f1100e2;
        public static final int pin_setup_cancel_button_text = 0x7f1100e3;
        public static final int pin_setup_change_pin_header = 0x7f1100e4;
        public static final int pin_setup_create_button_text = 0x7f1100e5;
        public static final int pin_setup_create_pin_header = 0x7f1100e6;
        public static final int pin_setup_create_pin_message = 0x7f1100e7;
        public static final int pin_setup_remind_me_text = 0x7f1100e8;
        public static final int pin_setup_remove_button_text = 0x7f1100e9;
        public static final int pin_setup_remove_pin_header = 0x7f1100ea;
        public static final int pin_setup_remove_pin_message = 0x7f1100eb;
        public static final int pin_setup_title = 0x7f1100ec;
        public static final int pin_success_change_message = 0x7f1100ed;
        public static final int pin_success_message = 0x7f1100ee;
        public static final int pin_tenant_example = 0x7f1100ef;
        public static final int pin_too_many_attempts_title = 0x7f1100f0;
        public static final int pin_unlock_activity_title = 0x7f1100f1;
        public static final int pin_username_example = 0x7f1100f2;
        public static final int pin_wizard_title = 0x7f1100f3;
        public static final int progress_init_message = 0x7f1100f6;
        public static final int provisioning_error_message = 0x7f1100f7;
        public static final int provisioning_error_title = 0x7f1100f8;
        public static final int reauthentication_title = 0x7f1100f9;
        public static final int refresh_web_view = 0x7f1100fa;
        public static final int sd_card_not_available = 0x7f1100fd;
        public static final int security_settings_title = 0x7f110101;
        public static final int server_error_message_invalid_sso_configuration = 0x7f110108;
        public static final int server_error_message_invalid_token = 0x7f110109;
        public static final int server_error_title_invalid_token = 0x7f11010b;
        public static final int session_end_login = 0x7f11010c;
        public static final int session_ended = 0x7f11010d;
        public static final int session_locked_title = 0x7f11010e;
        public static final int sso_inquiry_error_message = 0x7f11010f;
        public static final int sso_inquiry_title = 0x7f110110;
        public static final int switch_to_nonprod_app_menu_item = 0x7f110113;
        public static final int switch_to_prod_app_menu_item = 0x7f110114;
        public static final int tenant_add_location = 0x7f110118;
        public static final int tenant_delete_keep = 0x7f110119;
        public static final int tenant_delete_message = 0x7f11011a;
        public static final int tenant_delete_remove = 0x7f11011b;
        public static final int tenant_delete_successful = 0x7f11011c;
        public static final int tenant_delete_title = 0x7f11011d;
        public static final int tenant_domain_name_full_example = 0x7f11011e;
        public static final int tenant_domain_name_pretty_example = 0x7f11011f;
        public static final int tenant_idsp_description_example = 0x7f110120;
        public static final int tenant_initial = 0x7f110121;
        public static final int tenant_multi_user_content_description = 0x7f110122;
        public static final int tenant_name_shared = 0x7f110123;
        public static final int tenant_nonproduction = 0x7f110124;
        public static final int tenant_production = 0x7f110125;
        public static final int title_activity_access_code = 0x7f110129;
        public static final int version_expired_body = 0x7f110133;
        public static final int version_expired_body_unsaved = 0x7f110134;
        public static final int version_expired_title = 0x7f110135;
        public static final int version_later_button_label = 0x7f110136;
        public static final int version_update_button_label = 0x7f110137;
        private string() {}
    }
    public static final class style {
        public static final int IxravioListItem = 0x7f1200b5;
        public static final int GettingStartedGuideWrapper = 0x7f1200c7;
        public static final int GettingStartedGuide_Body = 0x7f1200c5;
        public static final int GettingStartedGuide_Heading = 0x7f1200c6;
        public static final int GettingStartedTheme = 0x7f1200c8;
        public static final int PinNumberStyle = 0x7f1200d7;
        public static final int PinScreenStyle = 0x7f1200d8;
        public static final int PinWizardButtonStyle = 0x7f1200d9;
        public static final int PinWizardButtonStyle_Cancel = 0x7f1200da;
        public static final int PinWizardButtonStyle_EmergencyCall = 0x7f1200db;
        public static final int PinWizardDialogStyle = 0x7f1200dc;
        public static final int PinWizardDialogStyle_Switch = 0x7f1200dd;
        public static final int PinWizardDialogStyle_TextArea_Message = 0x7f1200de;
        public static final int PinWizardDialogStyle_TextArea_Title = 0x7f1200df;
        public static final int PinWizardLayoutStyle = 0x7f1200e0;
        private style() {}
    }
    public static final class xml {
        public static final int app_restrictions = 0x7f140000;
        public static final int base_url_preference = 0x7f140001;
        private xml() {}
    }
}
