package fr.mireza.app;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_notification=0x7f04001c, logo=0x7f04001d, button_surface=0x7f040000;}
    public static final class string { private string() {} public static int gcm_defaultSenderId=0x7f09001b, google_api_key=0x7f09001c, google_app_id=0x7f09001d, google_storage_bucket=0x7f09001e, project_id=0x7f09001f;}
    public static final class color { private color() {} public static int button_text=0x7f020002;}
    public static final class style { private style() {} public static int AppTheme=0x7f0a0000, LipButton=0x7f0a0001, LipDialog=0x7f0a0002, LipDialogButton=0x7f0a0003;}
    public static final class xml { private xml() {} public static int data_extraction_rules=0x7f0c0000, qr_file_paths=0x7f0c0001;}
    public static final class raw { private raw() {} public static int lip_instants=0x7f080001, lip_message=0x7f080002;}
}
