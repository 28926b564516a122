package com.fendetor.android.plugin.unity;

/** Master R for Unity
 *
 **/

public final class R {
    public static final class color {
        public static final int circle_progress=0x7f04002e;
        public static final int edit_text_primary=0x7f040054;
        public static final int flat_button_dark=0x7f040056;
        public static final int flat_button_light=0x7f040057;
        public static final int plain_text=0x7f04006f;
        public static final int wordmark=0x7f040086;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f05004b;
        public static final int activity_vertical_margin=0x7f05004c;
    }
    public static final class drawable {
        public static final int account_details_img=0x7f060053;
        public static final int edit_text_bg_normal=0x7f060086;
        public static final int edit_text_bg_selected=0x7f060087;
        public static final int edit_text_bg_selector=0x7f060088;
    }
    public static final class id {
        public static final int background=0x7f070023;
        public static final int button_continue=0x7f07002e;
        public static final int button_getapp=0x7f07002f;
        public static final int button_maybelater=0x7f070030;
        public static final int button_ok=0x7f070031;
        public static final int button_signout=0x7f070032;
        public static final int container=0x7f070049;
        public static final int editText_email=0x7f070052;
        public static final int editText_password=0x7f070053;
        public static final int fendetorTitle=0x7f070067;
        public static final int label_description=0x7f070068;
        public static final int label_signout=0x7f070069;
        public static final int label_wordmark=0x7f07006a;
        public static final int onboarding=0x7f07008f;
        public static final int progressBarIndeterminate=0x7f070093;
    }
    public static final class layout {
        public static final int activity_ui=0x7f09001b;
        public static final int fragment_fendetor_dialog_ok=0x7f090023;
        public static final int fragment_fendetor_get_app=0x7f090024;
        public static final int fragment_fendetor_uninstalled_app=0x7f090025;
    }
    public static final class string {
        public static final int app_name=0x7f0b001e;
        public static final int button_cancel=0x7f0b001f;
        public static final int button_continue=0x7f0b0020;
        public static final int button_getapp=0x7f0b0021;
        public static final int button_maybelater=0x7f0b0022;
        public static final int button_ok=0x7f0b0023;
        public static final int button_signout=0x7f0b0024;
        public static final int content_description_itaviobackground=0x7f0b004f;
        public static final int dialog_onboarding=0x7f0b0050;
        public static final int dialog_signout=0x7f0b0051;
        public static final int error_conflictintransaction=0x7f0b0052;
        public static final int error_failedtoinitialize=0x7f0b0053;
        public static final int error_generic=0x7f0b0054;
        public static final int error_hasnotinit=0x7f0b0055;
        public static final int error_incorrectpassword=0x7f0b0056;
        public static final int error_insufficientfunds=0x7f0b0057;
        public static final int error_invalidaccountdetails=0x7f0b0058;
        public static final int error_invalidcredentials=0x7f0b0059;
        public static final int error_limitnotfound=0x7f0b005a;
        public static final int error_transactioncomplete=0x7f0b005b;
        public static final int error_transactionstart=0x7f0b005c;
        public static final int textfield_email=0x7f0b006f;
        public static final int textfield_password=0x7f0b0070;
        public static final int title_error=0x7f0b0071;
        public static final int title_fendetor=0x7f0b0072;
    }
    public static final class style {
        public static final int AppTheme=0x7f0c0006;
    }
}
