package com.ixravio.ion.ui;

/** Wrapper class for the application's resources. */
public final class R {

    public static final class styleable {

        public static final int CirclePageIndicator_android_background = 0;
        public static final int CirclePageIndicator_extraSpacing = 1;
        public static final int CirclePageIndicator_fillColor = 2;
        public static final int CirclePageIndicator_pageColor = 3;
        public static final int CirclePageIndicator_radius = 4;
        public static final int CirclePageIndicator_strokeColor = 5;
        public static final int CirclePageIndicator_strokeWidth = 6;

        public static final int[] CirclePageIndicator = {
            16842964, 2130968795, 2130968801, 2130969024, 2130969065, 2130969128,
            2130969129
        };

        private styleable() { }
    }

    /** Attribute IDs. */
    public static final class attr {

        public static final int extraSpacing = 2130968795;

        public static final int fillColor = 2130968801;

        public static final int pageColor = 2130969024;

        public static final int radius = 2130969065;

        public static final int strokeColor = 2130969128;

        public static final int strokeWidth = 2130969129;

        private attr() { }
    }

    /** Color IDs. */
    public static final class color {

        public static final int ixravio_button_color = 2131099761;

        private color() { }
    }

    /** Dimen IDs. */
    public static final class dimen {

        public static final int activity_horizontal_margin = 2131165269;

        public static final int activity_vertical_margin = 2131165270;

        public static final int ixravio_list_item_padding_startend = 2131165273;

        public static final int ixravio_list_item_padding_topbottom = 2131165274;

        public static final int default_circle_indicator_extra_spacing;

        public static final int default_circle_indicator_radius;

        public static final int default_circle_indicator_stroke_width;

        static {
            default_circle_indicator_extra_spacing = 2131165282;
            default_circle_indicator_radius = 2131165283;
            default_circle_indicator_stroke_width = 2131165284;
        }

        private dimen() { }
    }

    /** Drawable IDs. */
    public static final class drawable {

        public static final int action_bar_menu_item_color_ixravio = 2131230801;

        public static final int action_cancel = 2131230802;

        public static final int action_search = 2131230803;

        public static final int app_logo_default = 2131230804;

        public static final int b_consult_instructions_for_use = 2131230805;

        public static final int background_gradient = 2131230806;

        public static final int blue_cursor = 2131230808;

        public static final int box_rounded_corner_white = 2131230809;

        public static final int btn_clear = 2131230814;

        public static final int btn_clear_active_rect = 2131230815;

        public static final int btn_clear_selected_rect = 2131230816;

        public static final int btn_frame_normal = 2131230817;

        public static final int btn_frame_pressed = 2131230818;

        public static final int btn_green = 2131230819;

        public static final int btn_green_rect = 2131230820;

        public static final int btn_secondary_active_rect = 2131230825;

        public static final int btn_secondary_selected_rect = 2131230826;

        public static final int ixravio_btn = 2131230828;

        public static final int ixravio_logo = 2131230829;

        public static final int ixravio_logo_cropped;

        public static final int ixravio_logo_ipad = 2131230831;

        public static final int clear_btn_states = 2131230833;

        public static final int gray_background_dark_gray_solid_border = 2131230844;

        public static final int ic_action_cancel = 2131230846;

        public static final int ic_action_new = 2131230847;

        public static final int ic_action_search = 2131230848;

        public static final int ic_ambiguous_black = 2131230849;

        public static final int ic_ambiguous_blue = 2131230850;

        public static final int ic_ambiguous_white = 2131230851;

        public static final int img_bg_cardview_grey = 2131230926;

        public static final int img_bg_cardview_white = 2131230927;

        public static final int network_wifi = 2131230929;

        public static final int secondary_btn_states = 2131230948;

        public static final int splash_screen;

        public static final int white_background_dark_gray_solid_border = 2131230962;

        static {
            ixravio_logo_cropped = 2131230830;
            splash_screen = 2131230950;
        }

        private drawable() { }
    }

    /** ID IDs. */
    public static final class id {

        public static final int clearable_button;

        public static final int clearable_edit_text;

        public static final int connect_search_view = 2131361953;

        public static final int dateLayout;

        public static final int dateTextLabel;

        public static final int dateTextView;

        public static final int dst_radiobutton;

        public static final int editTextUrl = 2131361996;

        public static final int errorTextView;

        public static final int search_view_clearable_edit_text;

        public static final int search_view_hint_icon;

        public static final int standard_radiobutton;

        public static final int timeLayout;

        public static final int timeTextLabel;

        public static final int timeTextView;

        public static final int timezone_radiogroup;

        public static final int timezone_selection_layout;

        static {
            clearable_button = 2131361945;
            clearable_edit_text = 2131361946;
            dateLayout = 2131361963;
            dateTextLabel = 2131361964;
            dateTextView = 2131361965;
            dst_radiobutton = 2131361990;
            errorTextView = 2131362005;
            search_view_clearable_edit_text = 2131362188;
            search_view_hint_icon = 2131362189;
            standard_radiobutton = 2131362221;
            timeLayout = 2131362259;
            timeTextLabel = 2131362260;
            timeTextView = 2131362261;
            timezone_radiogroup = 2131362262;
            timezone_selection_layout = 2131362263;
        }

        private id() { }
    }

    /** Layout IDs. */
    public static final class layout {

        public static final int custom_clearable_edit_text;

        public static final int custom_search_view;

        public static final int fragment_date_time;

        public static final int select_dialog_singlechoice = 2131558503;

        static {
            custom_clearable_edit_text = 2131558446;
            custom_search_view = 2131558448;
            fragment_date_time = 2131558457;
        }

        private layout() { }
    }

    /** Animation IDs. */
    public static final class anim {

        public static final int enter = 2130771992;

        public static final int exit = 2130771993;

        private anim() { }
    }

    /** String IDs. */
    public static final class string {

        public static final int action_delete = 2131820599;

        public static final int action_search = 2131820606;

        public static final int contact_list_search_hint;

        public static final int datepicker_invalid_futuredate = 2131820660;

        public static final int datepicker_invalid_futuretime = 2131820661;

        public static final int datetimepicker_date = 2131820663;

        public static final int datetimepicker_dateformat = 2131820664;

        public static final int datetimepicker_dialogtitle = 2131820665;

        public static final int datetimepicker_time = 2131820666;

        public static final int select_timezone_back = 2131820802;

        public static final int select_timezone_daylight = 2131820803;

        public static final int select_timezone_next = 2131820804;

        public static final int select_timezone_standard = 2131820805;

        public static final int select_timezone_text = 2131820806;

        static {
            contact_list_search_hint = 2131820651;
        }

        private string() { }
    }

    /** Array IDs. */
    public static final class array {

        public static final int date_formats = 2130903046;

        private array() { }
    }

    /** Style IDs. */
    public static final class style {

        public static final int AlertDialogCustom = 2131886088;

        public static final int CardStyle = 2131886250;

        public static final int IxravioActionBar = 2131886251;

        public static final int IxravioActionBarTitleText = 2131886252;

        public static final int IxravioAlertDialogTheme = 2131886253;

        public static final int IxravioButton = 2131886254;

        public static final int IxravioButton_Clear = 2131886255;

        public static final int IxravioButton_FullWidth = 2131886256;

        public static final int IxravioButton_Secondary = 2131886257;

        public static final int IxravioDialogTheme = 2131886258;

        public static final int IxravioDrawerArrowToggle = 2131886259;

        public static final int IxravioDropDownItemTextStyle = 2131886260;

        public static final int IxravioListItem = 2131886261;

        public static final int IxravioListItem_rtl = 2131886262;

        public static final int IxravioListView = 2131886263;

        public static final int IxravioListViewText = 2131886264;

        public static final int IxravioListViewText_Primary = 2131886265;

        public static final int IxravioListViewText_Secondary = 2131886266;

        public static final int IxravioListViewText_Tertiary = 2131886267;

        public static final int IxravioRadioIndicator = 2131886268;

        public static final int IxravioText = 2131886269;

        public static final int IxravioTextViewSpinner = 2131886271;

        public static final int IxravioText_Inverse = 2131886270;

        public static final int IxravioTheme = 2131886272;

        public static final int IxravioThemeBase = 2131886273;

        public static final int IxravioThemeNoActionBar;

        public static final int IxravioToolbar = 2131886275;

        public static final int DialogNoAnimation;

        public static final int Header = 2131886281;

        public static final int Header_Medium = 2131886282;

        public static final int Header_Small = 2131886283;

        public static final int Label = 2131886284;

        public static final int Label_Large = 2131886285;

        public static final int Label_Medium = 2131886286;

        public static final int Label_Medium_Bold = 2131886287;

        public static final int Label_Small = 2131886288;

        public static final int Label_Small_Bold = 2131886289;

        public static final int TextView = 2131886424;

        public static final int TextViewWrapped = 2131886435;

        public static final int TextView_Default = 2131886425;

        public static final int TextView_Default_Bold = 2131886426;

        public static final int TextView_Default_BoldItalics = 2131886427;

        public static final int TextView_Default_Italics = 2131886428;

        public static final int TextView_Large = 2131886429;

        public static final int TextView_Large_Bold = 2131886430;

        public static final int TextView_Large_BoldItalics = 2131886431;

        public static final int TextView_Large_Italics = 2131886432;

        public static final int TextView_Small = 2131886433;

        public static final int TextView_Small_Bold = 2131886434;

        public static final int ToolbarTheme = 2131886467;

        public static final int TransparentTheme = 2131886468;

        static {
            IxravioThemeNoActionBar = 2131886274;
            DialogNoAnimation = 2131886276;
        }

        private style() { }
    }

    private R() { }
}
