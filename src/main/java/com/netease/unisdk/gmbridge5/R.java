package com.netease.unisdk.gmbridge5;

public final class R {

    public static final class xml {

        public static final int gm_provider_paths=0x7f040001;
    }
    public static final class styleable {
        public static final int[] AVLoadingIndicatorView = {0x7f010107, 0x7f010108, 0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c};
        public static final int AVLoadingIndicatorView_indicatorColor = 0;
        public static final int AVLoadingIndicatorView_indicatorName = 1;
        public static final int AVLoadingIndicatorView_maxHeight = 2;
        public static final int AVLoadingIndicatorView_maxWidth = 3;
        public static final int AVLoadingIndicatorView_minHeight = 4;
        public static final int AVLoadingIndicatorView_minWidth = 5;
    }

    public static final class style {

        public static final int AVLoadingIndicatorView=0x7f09018b;

        public static final int AVLoadingIndicatorView_Large=0x7f09018c;

        public static final int AVLoadingIndicatorView_Small=0x7f09018d;

        public static final int uni_gm_dialog=0x7f09018e;
    }

    public static final class string {

        public static final int app_name=0x7f080004;

        public static final int permission_tip=0x7f080114;

        public static final int uni_gm_f_close=0x7f080115;

        public static final int uni_gm_f_close_cancel=0x7f080116;

        public static final int uni_gm_f_close_confirm1=0x7f080117;

        public static final int uni_gm_f_close_confirm2=0x7f080118;

        public static final int uni_gm_f_close_sure=0x7f080119;
    }

    public static final class layout {

        public static final int uni_gm_confirm_dialog=0x7f03005a;

        public static final int uni_gm_float_view=0x7f03005b;

        public static final int uni_gm_loading_dialog=0x7f03005c;

        public static final int uni_gm_web_act=0x7f03005d;
    }

    public static final class id {

        public static final int bottom_layout=0x7f0a00fa;

        public static final int cancel_tv=0x7f0a00fb;

        public static final int confirm1_tv=0x7f0a00fc;

        public static final int confirm2_tv=0x7f0a00fd;

        public static final int content_view=0x7f0a00fe;

        public static final int full_video=0x7f0a00ff;

        public static final int icon_iv=0x7f0a0100;

        public static final int icon_red_iv=0x7f0a0101;

        public static final int loading=0x7f0a0102;

        public static final int r_back=0x7f0a0103;

        public static final int r_close=0x7f0a0104;

        public static final int r_forward=0x7f0a0105;

        public static final int r_refresh=0x7f0a0106;

        public static final int right_navigation_bar=0x7f0a0107;

        public static final int sure_tv=0x7f0a0108;

        public static final int t_back=0x7f0a0109;

        public static final int t_close=0x7f0a010a;

        public static final int t_forward=0x7f0a010b;

        public static final int t_refresh=0x7f0a010c;

        public static final int top_navigation_bar=0x7f0a010d;

        public static final int web=0x7f0a010e;
    }

    public static final class drawable {

        public static final int uni_gm_c=0x7f020159;

        public static final int uni_gm_c_p=0x7f02015a;

        public static final int uni_gm_c_s=0x7f020153;

        public static final int uni_gm_f_alert_dialog_bg=0x7f02015b;

        public static final int uni_gm_f_baoxiang=0x7f02015c;

        public static final int uni_gm_f_close=0x7f02015d;

        public static final int uni_gm_f_expand_bg=0x7f02015e;

        public static final int uni_gm_f_icon=0x7f02015f;

        public static final int uni_gm_f_icon_press=0x7f020160;

        public static final int uni_gm_f_jingling=0x7f020161;

        public static final int uni_gm_f_libao=0x7f020162;

        public static final int uni_gm_f_luntan=0x7f020163;

        public static final int uni_gm_f_red=0x7f020164;

        public static final int uni_gm_f_xiaoxi=0x7f020165;

        public static final int uni_gm_f_zhuanshu=0x7f020166;

        public static final int uni_gm_l_b=0x7f020167;

        public static final int uni_gm_l_b_p=0x7f020168;

        public static final int uni_gm_l_b_s=0x7f020154;

        public static final int uni_gm_l_q=0x7f020169;

        public static final int uni_gm_l_q_p=0x7f02016a;

        public static final int uni_gm_l_q_s=0x7f020155;

        public static final int uni_gm_p_b=0x7f02016b;

        public static final int uni_gm_p_b_p=0x7f02016c;

        public static final int uni_gm_p_b_s=0x7f020156;

        public static final int uni_gm_p_q=0x7f02016d;

        public static final int uni_gm_p_q_p=0x7f02016e;

        public static final int uni_gm_p_q_s=0x7f020157;

        public static final int uni_gm_r=0x7f02016f;

        public static final int uni_gm_r_p=0x7f020170;

        public static final int uni_gm_r_s=0x7f020158;
    }

    public static final class dimen {

        public static final int uni_gm_f_confirm_dialog_height=0x7f070201;

        public static final int uni_gm_f_confirm_dialog_width=0x7f070202;

        public static final int uni_gm_f_expand_item_line_height=0x7f070203;

        public static final int uni_gm_f_expand_item_line_width=0x7f070204;

        public static final int uni_gm_f_expand_item_margin=0x7f070205;

        public static final int uni_gm_top_bar_margin=0x7f070206;
    }

    public static final class color {

        public static final int uni_gm_text_color=0x7f060076;

        public static final int uni_gm_text_focus_color=0x7f060077;
    }

    public static final class attr {

        public static final int indicatorColor = 0x7f010107;
        public static final int indicatorName = 0x7f010108;
        public static final int maxHeight = 0x7f010109;
        public static final int maxWidth = 0x7f01010a;
        public static final int minHeight = 0x7f01010b;
        public static final int minWidth = 0x7f01010c;
    }

    public static final class array {

        public static final int uni_gm_img_pick_dlg_items=0x7f0d0000;
    }
}
