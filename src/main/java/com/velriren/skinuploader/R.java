package com.velriren.skinuploader;

public final class R {
    public static final class anim {
        public static final int slidedown=0x7f040000;
        public static final int slideup=0x7f040001;
    }
    public static final class attr {
        public static final int camera_id=0x7f010001;
        public static final int show_fps=0x7f010000;
    }
    public static final class color {
        public static final int blue=0x7f060000;
        public static final int dark_blue=0x7f060001;
        public static final int green=0x7f060002;
        public static final int light_blue=0x7f060003;
        public static final int orange=0x7f060004;
        public static final int red=0x7f060005;
        public static final int white=0x7f060006;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int button_black=0x7f020001;
        public static final int button_black_dark=0x7f020002;
        public static final int button_blue=0x7f020003;
        public static final int button_blue_dark=0x7f020004;
        public static final int button_orange=0x7f020005;
        public static final int button_orange_dark=0x7f020006;
        public static final int camera_button=0x7f020007;
        public static final int camera_button_down=0x7f020008;
        public static final int camera_white_gradient=0x7f020009;
        public static final int camera_white_gradient2=0x7f02000a;
        public static final int cloud=0x7f02000b;
        public static final int cross=0x7f02000c;
        public static final int ic_blog=0x7f02000d;
        public static final int ic_home=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int ic_settings=0x7f020010;
        public static final int ic_support=0x7f020011;
        public static final int infopane_icon=0x7f020012;
        public static final int rectangle=0x7f020013;
        public static final int settings_add=0x7f020014;
        public static final int settings_add_down=0x7f020015;
        public static final int settings_photo=0x7f020016;
        public static final int settings_photo_down=0x7f020017;
        public static final int tick=0x7f020018;
    }
    public static final class id {
        public static final int any=0x7f070000;
        public static final int back=0x7f070001;
        public static final int btn_blog=0x7f07000a;
        public static final int btn_home=0x7f070006;
        public static final int btn_login=0x7f07000d;
        public static final int btn_register=0x7f07000e;
        public static final int btn_settings=0x7f07000c;
        public static final int btn_support=0x7f070008;
        public static final int camerapreview=0x7f070003;
        public static final int frm_blog=0x7f070009;
        public static final int frm_home=0x7f070005;
        public static final int frm_settings=0x7f07000b;
        public static final int frm_support=0x7f070007;
        public static final int front=0x7f070002;
        public static final int llProgressOverlay=0x7f070011;
        public static final int progressBar1=0x7f070013;
        public static final int progress_bar=0x7f07000f;
        public static final int statusTV=0x7f070012;
        public static final int top_bar=0x7f070004;
        public static final int webview=0x7f070010;
    }
    public static final class layout {
        public static final int activity_skin_camera=0x7f030000;
        public static final int activity_web=0x7f030001;
        public static final int progressoverlay=0x7f030002;
    }
    public static final class raw {
        public static final int complete=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int copyright=0x7f080001;
        public static final int status_blur_fail=0x7f080002;
        public static final int status_checking_quality=0x7f080003;
        public static final int status_focussing=0x7f080004;
        public static final int status_hold_steady=0x7f080005;
        public static final int status_light_fail=0x7f080006;
        public static final int status_mole_fail=0x7f080007;
        public static final int status_saving=0x7f080008;
        public static final int status_touch=0x7f080009;
        public static final int status_upload_complete=0x7f08000a;
        public static final int status_upload_failed=0x7f08000b;
        public static final int status_uploading=0x7f08000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int[] CameraBridgeViewBase = { 0x7f010000, 0x7f010001 };
        public static final int CameraBridgeViewBase_camera_id = 1;
        public static final int CameraBridgeViewBase_show_fps = 0;
    }
}
