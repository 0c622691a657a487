package androidx.fragment;

public final class R {
    private R(){

    }

    public static final class anim{
        private anim(){

        }
        public static int fragment_fast_out_extra_slow_in=0x7f01001c;
    }

    public static final class animator{
        private animator(){

        }
        public static int fragment_close_enter=0x7f020003;
        public static int fragment_close_exit=0x7f020004;
        public static int fragment_fade_enter=0x7f020005;
        public static int fragment_fade_exit=0x7f020006;
        public static int fragment_open_enter=0x7f020007;
        public static int fragment_open_exit=0x7f020008;
    }

    public static final class attr{
        private attr(){

        }
        public static int alpha=0x7f04002d;
        public static int font=0x7f0401fd;
        public static int fontProviderAuthority=0x7f0401ff;
        public static int fontProviderCerts=0x7f040200;
        public static int fontProviderFetchStrategy=0x7f040201;
        public static int fontProviderFetchTimeout=0x7f040202;
        public static int fontProviderPackage=0x7f040203;
        public static int fontProviderQuery=0x7f040204;
        public static int fontStyle=0x7f040206;
        public static int fontVariationSettings=0x7f040207;
        public static int fontWeight=0x7f040208;
        public static int ttcIndex=0x7f0404bb;

    }

    public static final class color{
        private color(){

        }
        public static int notification_action_color_filter=0x7f0502e6;
        public static int notification_icon_bg_color=0x7f0502e7;
        public static int ripple_material_light=0x7f0502f3;
        public static int secondary_text_default_material_light=0x7f0502f5;
    }

    public static final class dimen{
        private dimen(){

        }
        public static int compat_button_inset_horizontal_material=0x7f06005a;
        public static int compat_button_inset_vertical_material=0x7f06005b;
        public static int compat_button_padding_horizontal_material=0x7f06005c;
        public static int compat_button_padding_vertical_material=0x7f06005d;
        public static int compat_control_corner_material=0x7f06005e;
        public static int compat_notification_large_icon_max_height=0x7f06005f;
        public static int compat_notification_large_icon_max_width=0x7f060060;
        public static int notification_action_icon_size=0x7f0602f7;
        public static int notification_action_text_size=0x7f0602f8;
        public static int notification_big_circle_margin=0x7f0602f9;
        public static int notification_content_margin_start=0x7f0602fa;
        public static int notification_large_icon_height=0x7f0602fb;
        public static int notification_large_icon_width=0x7f0602fc;
        public static int notification_main_column_padding_top=0x7f0602fd;
        public static int notification_media_narrow_margin=0x7f0602fe;
        public static int notification_right_icon_size=0x7f0602ff;
        public static int notification_right_side_padding_top=0x7f060300;
        public static int notification_small_icon_background_padding=0x7f060301;
        public static int notification_small_icon_size_as_large=0x7f060302;
        public static int notification_subtext_size=0x7f060303;
        public static int notification_top_pad=0x7f060304;
        public static int notification_top_pad_large_text=0x7f060305;
    }

    public static final class drawable{
        private drawable(){

        }
        public static int notification_action_background=0x7f070229;
        public static int notification_bg=0x7f07022a;
        public static int notification_bg_low=0x7f07022b;
        public static int notification_bg_low_normal=0x7f07022c;
        public static int notification_bg_low_pressed=0x7f07022d;
        public static int notification_bg_normal=0x7f07022e;
        public static int notification_bg_normal_pressed=0x7f07022f;
        public static int notification_icon_background=0x7f070230;
        public static int notification_template_icon_bg=0x7f070231;
        public static int notification_template_icon_low_bg=0x7f070232;
        public static int notification_tile_bg=0x7f070233;
        public static int notify_panel_notification_icon_bg=0x7f070234;
    }

    public static final class id{
        private id(){

        }
        public static int accessibility_action_clickable_span=0x7f080013;
        public static int accessibility_custom_action_0=0x7f080014;
        public static int accessibility_custom_action_1=0x7f080015;
        public static int accessibility_custom_action_10=0x7f080016;
        public static int accessibility_custom_action_11=0x7f080017;
        public static int accessibility_custom_action_12=0x7f080018;
        public static int accessibility_custom_action_13=0x7f080019;
        public static int accessibility_custom_action_14=0x7f08001a;
        public static int accessibility_custom_action_15=0x7f08001b;
        public static int accessibility_custom_action_16=0x7f08001c;
        public static int accessibility_custom_action_17=0x7f08001d;
        public static int accessibility_custom_action_18=0x7f08001e;
        public static int accessibility_custom_action_19=0x7f08001f;
        public static int accessibility_custom_action_2=0x7f080020;
        public static int accessibility_custom_action_20=0x7f080021;
        public static int accessibility_custom_action_21=0x7f080022;
        public static int accessibility_custom_action_22=0x7f080023;
        public static int accessibility_custom_action_23=0x7f080024;
        public static int accessibility_custom_action_24=0x7f080025;
        public static int accessibility_custom_action_25=0x7f080026;
        public static int accessibility_custom_action_26=0x7f080027;
        public static int accessibility_custom_action_27=0x7f080028;
        public static int accessibility_custom_action_28=0x7f080029;
        public static int accessibility_custom_action_29=0x7f08002a;
        public static int accessibility_custom_action_3=0x7f08002b;
        public static int accessibility_custom_action_30=0x7f08002c;
        public static int accessibility_custom_action_31=0x7f08002d;
        public static int accessibility_custom_action_4=0x7f08002e;
        public static int accessibility_custom_action_5=0x7f08002f;
        public static int accessibility_custom_action_6=0x7f080030;
        public static int accessibility_custom_action_7=0x7f080031;
        public static int accessibility_custom_action_8=0x7f080032;
        public static int accessibility_custom_action_9=0x7f080033;
        public static int action_container=0x7f080040;
        public static int action_divider=0x7f080042;
        public static int action_image=0x7f080044;
        public static int action_text=0x7f08004a;
        public static int actions=0x7f08004b;
        public static int async=0x7f08005e;
        public static int blocking=0x7f080068;
        public static int chronometer=0x7f0800b0;
        public static int dialog_button=0x7f0800d6;
        public static int forever=0x7f080120;
        public static int fragment_container_view_tag=0x7f080121;
        public static int icon=0x7f080133;
        public static int icon_group=0x7f080134;
        public static int info=0x7f080149;
        public static int italic=0x7f08014c;
        public static int line1=0x7f080159;
        public static int line3=0x7f08015a;
        public static int normal=0x7f0801f6;
        public static int notification_background=0x7f0801f8;
        public static int notification_main_column=0x7f0801f9;
        public static int notification_main_column_container=0x7f0801fa;
        public static int right_icon=0x7f080218;
        public static int right_side=0x7f080219;
        public static int special_effects_controller_view_tag=0x7f080252;
        public static int tag_accessibility_actions=0x7f08026d;
        public static int tag_accessibility_clickable_spans=0x7f08026e;
        public static int tag_accessibility_heading=0x7f08026f;
        public static int tag_accessibility_pane_title=0x7f080270;
        public static int tag_screen_reader_focusable=0x7f080274;
        public static int tag_transition_group=0x7f080276;
        public static int tag_unhandled_key_event_manager=0x7f080277;
        public static int tag_unhandled_key_listeners=0x7f080278;
        public static int text=0x7f08027e;
        public static int text2=0x7f08027f;
        public static int time=0x7f08028f;
        public static int title=0x7f080290;
        public static int view_tree_lifecycle_owner=0x7f080327;
        public static int view_tree_saved_state_registry_owner=0x7f080329;
        public static int view_tree_view_model_store_owner=0x7f08032a;
        public static int visible_removing_fragment_view_tag=0x7f08032c;
    }

    public static final class integer{
        private integer(){

        }
        public static int status_bar_notification_info_maxnum=0x7f090043;
    }

    public static final class layout{
        private layout(){

        }
        public static int custom_dialog=0x7f0b002a;
        public static int notification_action=0x7f0b0086;
        public static int notification_action_tombstone=0x7f0b0087;
        public static int notification_template_custom_big=0x7f0b008f;
        public static int notification_template_icon_group=0x7f0b0090;
        public static int notification_template_part_chronometer=0x7f0b0094;
        public static int notification_template_part_time=0x7f0b0095;
    }

    public static final class string{
        private string(){

        }
        public static int status_bar_notification_info_overflow=0x7f110170;
    }

    public static final class style{
        private style(){

        }
        public static int TextAppearance_Compat_Notification=0x7f1201be;
        public static int TextAppearance_Compat_Notification_Info=0x7f1201bf;
        public static int TextAppearance_Compat_Notification_Line2=0x7f1201c1;
        public static int TextAppearance_Compat_Notification_Time=0x7f1201c4;
        public static int TextAppearance_Compat_Notification_Title=0x7f1201c6;
        public static int Widget_Compat_NotificationActionContainer=0x7f12032a;
        public static int Widget_Compat_NotificationActionText=0x7f12032b;
    }

    public static final class styleable{
        private styleable(){

        }
        public static int[] ColorStateListItem={
                android.R.attr.color,0x0101031f,
                0x01010647,0x7f04002d,
                0x7f040266
        };
        public static int ColorStateListItem_android_color=0;
        public static int ColorStateListItem_android_alpha=1;
        public static int ColorStateListItem_android_lStar=2;
        public static int ColorStateListItem_alpha=3;
        public static int ColorStateListItem_lStar=4;
        public static int[] FontFamily={
                0x7f0401ff,0x7f040200,0x7f040201,0x7f040202,0x7f040203,
                0x7f040204,0x7f040205
        };
        public static int FontFamily_fontProviderAuthority=0;
        public static int FontFamily_fontProviderCerts=1;
        public static int FontFamily_fontProviderFetchStrategy=2;
        public static int FontFamily_fontProviderFetchTimeout=3;
        public static int FontFamily_fontProviderPackage=4;
        public static int FontFamily_fontProviderQuery=5;
        public static int FontFamily_fontProviderSystemFontFamily=6;
        public static int[] FontFamilyFont={
                android.R.attr.font,android.R.attr.fontWeight,android.R.attr.fontStyle,android.R.attr.ttcIndex,android.R.attr.fontVariationSettings,
                0x7f0401fd,0x7f040206,0x7f040207,0x7f040208,0x7f0404bb
        };
        public static int FontFamilyFont_android_font=0;
        public static int FontFamilyFont_android_fontWeight=1;
        public static int FontFamilyFont_android_fontStyle=2;
        public static int FontFamilyFont_android_ttcIndex=3;
        public static int FontFamilyFont_android_fontVariationSettings=4;
        public static int FontFamilyFont_font=5;
        public static int FontFamilyFont_fontStyle=6;
        public static int FontFamilyFont_fontVariationSettings=7;
        public static int FontFamilyFont_fontWeight=8;
        public static int FontFamilyFont_ttcIndex=9;
        public static int[] Fragment={
                android.R.attr.name,android.R.attr.id,android.R.attr.tag
        };
        public static int Fragment_android_name=0;
        public static int Fragment_android_id=1;
        public static int Fragment_android_tag=2;
        public static int[] FragmentContainerView={
                android.R.attr.name,android.R.attr.tag
        };
        public static int FragmentContainerView_android_name=0;
        public static int FragmentContainerView_android_tag=1;
        public static int[] GradientColor={
                0x0101019d,0x0101019e,0x010101a1,0x010101a2,0x010101a3,
                0x010101a4,0x01010201,0x0101020b,0x01010510,0x01010511,
                0x01010512,0x01010513
        };
        public static int GradientColor_android_startColor=0;
        public static int GradientColor_android_endColor=1;
        public static int GradientColor_android_type=2;
        public static int GradientColor_android_centerX=3;
        public static int GradientColor_android_centerY=4;
        public static int GradientColor_android_gradientRadius=5;
        public static int GradientColor_android_tileMode=6;
        public static int GradientColor_android_centerColor=7;
        public static int GradientColor_android_startX=8;
        public static int GradientColor_android_startY=9;
        public static int GradientColor_android_endX=10;
        public static int GradientColor_android_endY=11;
        public static int[] GradientColorItem={
                android.R.attr.color,0x01010514
        };
        public static int GradientColorItem_android_color=0;
        public static int GradientColorItem_android_offset=1;
    }
}
