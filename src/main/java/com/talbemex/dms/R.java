package com.talbemex.dms;

public final class R {
    private R() {}

    public static final class attr {
        public static final int aimingView = 2130903085;
        public static final int centerOffsetVertical = 2130903224;
        public static final int enableTapToFocus = 2130903472;
        public static final int imageOnly = 2130903622;
        public static final int overlayType = 2130903932;
        public static final int showAimingView = 2130904030;
        public static final int showDetectRegion = 2130904034;
        public static final int showDetectionLocations = 2130904035;
        public static final int showHelpPrompts = 2130904037;
        public static final int showSpinner = 2130904041;
        public static final int visualizerBelowHelp = 2130904308;
        public static final int visualizerLocation = 2130904309;
        public static final int visualizerType = 2130904310;

        private attr() {}
    }

    public static final class color {
        public static final int dis_spinner = 2131034221;

        private color() {}
    }

    public static final class drawable {
        public static final int dis_mic = 2131165388;
        public static final int dis_viz_circle = 2131165389;

        private drawable() {}
    }

    public static final class id {
        public static final int aiming_view = 2131296332;
        public static final int bottomLeft = 2131296360;
        public static final int bottomRight = 2131296361;
        public static final int detect_region = 2131296475;
        public static final int help_textview = 2131296555;
        public static final int microphone = 2131296675;
        public static final int none = 2131296723;
        public static final int topLeft = 2131296899;
        public static final int topRight = 2131296901;
        public static final int visualizer = 2131296957;
        public static final int viz_microphone = 2131296958;
        public static final int viz_wave = 2131296959;

        private id() {}
    }

    public static final class layout {
        public static final int help_prompts = 2131492952;
        public static final int visualizer_mic = 2131493018;

        private layout() {}
    }

    public static final class raw {
        public static final int sdk_feature_pk = 2131755010;

        private raw() {}
    }

    public static final class string {
        public static final int camera_kb_error = 2131820644;
        public static final int error_camera_text_already_open = 2131820677;
        public static final int error_camera_text_configuration_failed = 2131820678;
        public static final int error_camera_text_disconnected = 2131820679;
        public static final int error_camera_text_io_error = 2131820680;
        public static final int error_camera_text_no_camera = 2131820681;
        public static final int error_camera_text_permission_error = 2131820682;
        public static final int error_camera_text_unknown = 2131820683;
        public static final int error_camera_title_already_open = 2131820684;
        public static final int error_camera_title_configuration_failed = 2131820685;
        public static final int error_camera_title_disconnected = 2131820686;
        public static final int error_camera_title_general_error = 2131820687;
        public static final int error_camera_title_io_error = 2131820688;
        public static final int error_camera_title_no_camera = 2131820689;
        public static final int error_camera_title_permission_error = 2131820690;
        public static final int error_camera_title_unknown = 2131820691;
        public static final int error_dis_text_already_initialized = 2131820692;
        public static final int error_dis_text_already_released = 2131820693;
        public static final int error_dis_text_invalid_license = 2131820694;
        public static final int error_dis_text_no_camera = 2131820695;
        public static final int error_dis_text_resolve = 2131820696;
        public static final int error_dis_title_already_initialized = 2131820697;
        public static final int error_dis_title_already_released = 2131820698;
        public static final int error_dis_title_audio = 2131820699;
        public static final int error_dis_title_camera_exception = 2131820700;
        public static final int error_dis_title_capture = 2131820701;
        public static final int error_dis_title_invalid_license = 2131820702;
        public static final int error_dis_title_no_camera = 2131820703;
        public static final int error_dis_title_reader = 2131820704;
        public static final int error_dis_title_resolve = 2131820705;
        public static final int error_dms_invalid_key = 2131820706;
        public static final int error_dms_reader_audio_unsupported_audio_config = 2131820707;
        public static final int error_dms_reader_image_alloc_failed = 2131820708;
        public static final int error_dms_reader_image_talbemex_required = 2131820709;
        public static final int error_dms_reader_image_unsupported_bitmap_format = 2131820710;
        public static final int error_dms_reader_image_unsupported_read_type = 2131820711;
        public static final int error_dms_reader_image_wrong_bitmap_format = 2131820712;
        public static final int error_dms_reader_internal = 2131820713;
        public static final int error_dms_reader_invalid_image_region = 2131820714;
        public static final int error_dms_reader_invalid_option = 2131820715;
        public static final int error_dms_reader_invalid_parameter = 2131820716;
        public static final int error_dms_reader_invalid_symbology = 2131820717;
        public static final int error_dms_reader_missing_detection_type = 2131820718;
        public static final int error_dms_reader_missing_listener = 2131820719;
        public static final int error_dms_reader_missing_module = 2131820720;
        public static final int error_dms_reader_missing_module_audio = 2131820721;
        public static final int error_dms_reader_missing_module_barcode = 2131820722;
        public static final int error_dms_reader_missing_module_watermark = 2131820723;
        public static final int error_dms_reader_no_valid_symbology = 2131820724;
        public static final int error_dms_reader_not_initialized = 2131820725;
        public static final int error_dms_resolver_bad_credentials = 2131820726;
        public static final int error_dms_resolver_invalid_response = 2131820727;
        public static final int error_dms_resolver_network = 2131820728;
        public static final int error_dms_resolver_no_listener = 2131820729;
        public static final int error_dms_resolver_not_started = 2131820730;
        public static final int error_dms_resolver_secure_failure = 2131820731;
        public static final int error_dms_resolver_unsupported_resolver = 2131820732;
        public static final int error_dms_resolver_unsupported_symbology = 2131820733;
        public static final int error_success = 2131820735;
        public static final int exception_no_talbemex_reader = 2131820736;
        public static final int image_view = 2131820761;
        public static final int prompt_distance = 2131820901;
        public static final int prompt_focus = 2131820902;
        public static final int prompt_light = 2131820903;
        public static final int title_expanded_fresh = 2131820951;
        public static final int title_giai = 2131820952;
        public static final int title_smart_label = 2131820953;

        private string() {}
    }

    public static final class styleable {
        public static final int[] DMSDetectorView = {
                2130903085, 2130903224, 2130903472, 2130903622, 2130903932,
                2130904030, 2130904034, 2130904035, 2130904037, 2130904041,
                2130904308, 2130904309, 2130904310
        };
        public static final int DMSDetectorView_aimingView = 0;
        public static final int DMSDetectorView_centerOffsetVertical = 1;
        public static final int DMSDetectorView_enableTapToFocus = 2;
        public static final int DMSDetectorView_imageOnly = 3;
        public static final int DMSDetectorView_overlayType = 4;
        public static final int DMSDetectorView_showAimingView = 5;
        public static final int DMSDetectorView_showDetectRegion = 6;
        public static final int DMSDetectorView_showDetectionLocations = 7;
        public static final int DMSDetectorView_showHelpPrompts = 8;
        public static final int DMSDetectorView_showSpinner = 9;
        public static final int DMSDetectorView_visualizerBelowHelp = 10;
        public static final int DMSDetectorView_visualizerLocation = 11;
        public static final int DMSDetectorView_visualizerType = 12;

        private styleable() {}
    }
}
