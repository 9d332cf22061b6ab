package cl.tapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bootsplash_background = 2131099693;
        public static int ic_launcher_background = 2131099812;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_illustrations_approvedcreditmodal = 2131230807;
        public static int assets_illustrations_approvedcreditsuccessimage = 2131230808;
        public static int assets_illustrations_bannerbigpercentage = 2131230809;
        public static int assets_illustrations_bannercard = 2131230810;
        public static int assets_illustrations_bannercellphone = 2131230811;
        public static int assets_illustrations_bannerdraw = 2131230812;
        public static int assets_illustrations_bannersmallpercentage = 2131230813;
        public static int assets_illustrations_bannerstatue = 2131230814;
        public static int assets_illustrations_bannertrees = 2131230815;
        public static int assets_illustrations_bannertwopeople = 2131230816;
        public static int assets_illustrations_billcustomernumberlocation = 2131230817;
        public static int assets_illustrations_billcustomernumberlocationmod11 = 2131230818;
        public static int assets_illustrations_billpayment = 2131230819;
        public static int assets_illustrations_cardbigpercentage = 2131230820;
        public static int assets_illustrations_cardcircle = 2131230821;
        public static int assets_illustrations_cardconfirmbackground = 2131230822;
        public static int assets_illustrations_carddraw = 2131230823;
        public static int assets_illustrations_cardmobile = 2131230824;
        public static int assets_illustrations_cardmountain = 2131230825;
        public static int assets_illustrations_cardpincreation = 2131230826;
        public static int assets_illustrations_cardstatue = 2131230827;
        public static int assets_illustrations_colaboradores01 = 2131230828;
        public static int assets_illustrations_creditnoofferavailableimage = 2131230829;
        public static int assets_illustrations_deliverypoint = 2131230830;
        public static int assets_illustrations_disclaimermodalsigndocumentimage = 2131230831;
        public static int assets_illustrations_dispatchtime = 2131230832;
        public static int assets_illustrations_emailcard = 2131230833;
        public static int assets_illustrations_emailcomment = 2131230834;
        public static int assets_illustrations_employeraddedsuccessfully = 2131230835;
        public static int assets_illustrations_employeraddedsuccessfullyreminder = 2131230836;
        public static int assets_illustrations_errorgenericcones = 2131230837;
        public static int assets_illustrations_errorinfowoman = 2131230838;
        public static int assets_illustrations_fullpaymentsuccess = 2131230839;
        public static int assets_illustrations_highlightcreditcard = 2131230840;
        public static int assets_illustrations_highlightmoney = 2131230841;
        public static int assets_illustrations_highlightpositiveimpact = 2131230842;
        public static int assets_illustrations_idcardidnumberlocation = 2131230843;
        public static int assets_illustrations_inapprecharge = 2131230844;
        public static int assets_illustrations_logomastercardsmall = 2131230845;
        public static int assets_illustrations_logosencillito = 2131230846;
        public static int assets_illustrations_maintenancecard = 2131230847;
        public static int assets_illustrations_manualvalidation48hrsimage = 2131230848;
        public static int assets_illustrations_modalcard = 2131230849;
        public static int assets_illustrations_modalflag = 2131230850;
        public static int assets_illustrations_modalnatureone = 2131230851;
        public static int assets_illustrations_modalnaturetwo = 2131230852;
        public static int assets_illustrations_modalsecurity = 2131230853;
        public static int assets_illustrations_modalspreadloveone = 2131230854;
        public static int assets_illustrations_modalspreadlovetwo = 2131230855;
        public static int assets_illustrations_physicalcard1 = 2131230856;
        public static int assets_illustrations_physicalcard2 = 2131230857;
        public static int assets_illustrations_physicalcardactivation = 2131230858;
        public static int assets_illustrations_physicalcardactivation2 = 2131230859;
        public static int assets_illustrations_physicalcardpincreationsuccess = 2131230860;
        public static int assets_illustrations_physicalcardrequest = 2131230861;
        public static int assets_illustrations_physicalcardsuccess = 2131230862;
        public static int assets_illustrations_rechargebank = 2131230863;
        public static int assets_illustrations_sencillito = 2131230864;
        public static int assets_illustrations_soyfocusmodal1 = 2131230865;
        public static int assets_illustrations_soyfocusmodal2 = 2131230866;
        public static int assets_illustrations_splashcard = 2131230867;
        public static int assets_illustrations_splashecommerce = 2131230868;
        public static int assets_illustrations_splashvideo = 2131230869;
        public static int assets_illustrations_successmobilecheck = 2131230870;
        public static int assets_illustrations_summarypfm = 2131230871;
        public static int assets_illustrations_trackingstate1 = 2131230872;
        public static int assets_illustrations_trackingstate2 = 2131230873;
        public static int assets_illustrations_trackingstate3 = 2131230874;
        public static int assets_illustrations_trackingstate456 = 2131230875;
        public static int assets_illustrations_trackingstate7 = 2131230876;
        public static int assets_illustrations_updatephonewaitingsuccess = 2131230877;
        public static int assets_illustrations_warningcones = 2131230878;
        public static int assets_illustrations_warningidentitydocument = 2131230879;
        public static int assets_illustrations_warninginfo = 2131230880;
        public static int assets_tapp_logo_white = 2131230881;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231034;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231035;
        public static int node_modules_tapp_ui_lib_cjs_a = 2131231036;
        public static int node_modules_tapp_ui_lib_cjs_ablue = 2131231037;
        public static int node_modules_tapp_ui_lib_cjs_gray_logo = 2131231038;
        public static int node_modules_tapp_ui_lib_cjs_logo = 2131231039;
        public static int node_modules_tapp_ui_lib_cjs_logo200x88 = 2131231040;
        public static int node_modules_tapp_ui_lib_cjs_p = 2131231041;
        public static int node_modules_tapp_ui_lib_cjs_pblue = 2131231042;
        public static int node_modules_tapp_ui_lib_cjs_soy_focus_logo = 2131231043;
        public static int node_modules_tapp_ui_lib_cjs_spinner = 2131231044;
        public static int node_modules_tapp_ui_lib_cjs_t = 2131231045;
        public static int node_modules_tapp_ui_lib_cjs_tblue = 2131231046;
        public static int rn_edit_text_material = 2131231064;
        public static int spinner = 2131231065;
        public static int tapp_footer = 2131231067;
        public static int tapp_logo = 2131231068;
        public static int tapp_shape = 2131231069;

        private drawable() {
        }
    }

    public static final class id {
        public static int shape_background = 2131296738;
        public static int tapp_footer = 2131296790;
        public static int tapp_logo = 2131296791;

        private id() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361855;

        private integer() {
        }
    }

    public static final class layout {
        public static int launch_screen = 2131492912;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_circle = 2131755038;
        public static int app_footer = 2131755039;
        public static int app_logo = 2131755040;
        public static int app_name = 2131755041;
        public static int build_config_package = 2131755045;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755077;
        public static int default_web_client_id = 2131755101;
        public static int firebase_database_url = 2131755114;
        public static int gcm_defaultSenderId = 2131755115;
        public static int google_api_key = 2131755119;
        public static int google_app_id = 2131755120;
        public static int google_crash_reporting_api_key = 2131755121;
        public static int google_storage_bucket = 2131755122;
        public static int project_id = 2131755401;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820554;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951621;

        private xml() {
        }
    }
}
