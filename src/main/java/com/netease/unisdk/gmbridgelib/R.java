package com.netease.unisdk.gmbridgelib;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int gm_provider_paths = 2130968577;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int AVLoadingIndicatorView_indicatorColor = 0;
        public static final int AVLoadingIndicatorView_indicatorName = 1;
        public static final int AVLoadingIndicatorView_maxHeight = 2;
        public static final int AVLoadingIndicatorView_maxWidth = 3;
        public static final int AVLoadingIndicatorView_minHeight = 4;
        public static final int AVLoadingIndicatorView_minWidth = 5;
        public static final int[] AVLoadingIndicatorView = new int[] {2130772231, 2130772232, 2130772233, 2130772234, 2130772235, 2130772236};
    }

    public static final class style {
        private style() {
        }

        public static final int AVLoadingIndicatorView = 2131296651;
        public static final int AVLoadingIndicatorView_Large = 2131296652;
        public static final int AVLoadingIndicatorView_Small = 2131296653;
        public static final int uni_gm_dialog = 2131296654;
    }

    public static final class string {
        private string() {
        }

        public static final int permission_tip = 2131230996;
        public static final int uni_gm_f_close = 2131230997;
        public static final int uni_gm_f_close_cancel = 2131230998;
        public static final int uni_gm_f_close_confirm1 = 2131230999;
        public static final int uni_gm_f_close_confirm2 = 2131231000;
        public static final int uni_gm_f_close_sure = 2131231001;
    }

    public static final class layout {
        private layout() {
        }

        public static final int uni_gm_confirm_dialog = 2130903130;
        public static final int uni_gm_float_view = 2130903131;
        public static final int uni_gm_loading_dialog = 2130903132;
        public static final int uni_gm_web_act = 2130903133;
    }

    public static final class id {
        private id() {
        }

        public static final int bottom_layout = 2131362042;
        public static final int cancel_tv = 2131362043;
        public static final int confirm1_tv = 2131362044;
        public static final int confirm2_tv = 2131362045;
        public static final int content_view = 2131362046;
        public static final int full_video = 2131362047;
        public static final int icon_iv = 2131362048;
        public static final int icon_red_iv = 2131362049;
        public static final int loading = 2131362050;
        public static final int r_back = 2131362051;
        public static final int r_close = 2131362052;
        public static final int r_forward = 2131362053;
        public static final int r_refresh = 2131362054;
        public static final int right_navigation_bar = 2131362055;
        public static final int sure_tv = 2131362056;
        public static final int t_back = 2131362057;
        public static final int t_close = 2131362058;
        public static final int t_forward = 2131362059;
        public static final int t_refresh = 2131362060;
        public static final int top_navigation_bar = 2131362061;
        public static final int web = 2131362062;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int uni_gm_c = 2130837849;
        public static final int uni_gm_c_p = 2130837850;
        public static final int uni_gm_c_s = 2130837843;
        public static final int uni_gm_f_alert_dialog_bg = 2130837851;
        public static final int uni_gm_f_baoxiang = 2130837852;
        public static final int uni_gm_f_close = 2130837853;
        /**
         * 展开背景
         */
        public static final int uni_gm_f_expand_bg = 2130837854;
        /**
         * 悬浮窗图标
         */
        public static final int uni_gm_f_icon = 2130837855;
        /**
         * 悬浮窗图标 - 按压
         */
        public static final int uni_gm_f_icon_press = 2130837856;
        public static final int uni_gm_f_jingling = 2130837857;
        public static final int uni_gm_f_libao = 2130837858;
        public static final int uni_gm_f_luntan = 2130837859;
        public static final int uni_gm_f_red = 2130837860;
        public static final int uni_gm_f_xiaoxi = 2130837861;
        public static final int uni_gm_f_zhuanshu = 2130837862;
        public static final int uni_gm_l_b = 2130837863;
        public static final int uni_gm_l_b_p = 2130837864;
        public static final int uni_gm_l_b_s = 2130837844;
        public static final int uni_gm_l_q = 2130837865;
        public static final int uni_gm_l_q_p = 2130837866;
        public static final int uni_gm_l_q_s = 2130837845;
        public static final int uni_gm_p_b = 2130837867;
        public static final int uni_gm_p_b_p = 2130837868;
        public static final int uni_gm_p_b_s = 2130837846;
        public static final int uni_gm_p_q = 2130837869;
        public static final int uni_gm_p_q_p = 2130837870;
        public static final int uni_gm_p_q_s = 2130837847;
        public static final int uni_gm_r = 2130837871;
        public static final int uni_gm_r_p = 2130837872;
        public static final int uni_gm_r_s = 2130837848;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int uni_gm_f_confirm_dialog_height = 2131165697;
        public static final int uni_gm_f_confirm_dialog_width = 2131165698;
        /**
         * 悬浮窗展开Item
         */
        public static final int uni_gm_f_expand_item_line_height = 2131165699;
        public static final int uni_gm_f_expand_item_line_width = 2131165700;
        public static final int uni_gm_f_expand_item_margin = 2131165701;
        public static final int uni_gm_top_bar_margin = 2131165702;
    }

    public static final class color {
        private color() {
        }

        public static final int uni_gm_text_color = 2131099766;
        public static final int uni_gm_text_focus_color = 2131099767;
    }

    public static final class attr {
        private attr() {
        }

        public static final int indicatorColor = 2130772231;
        public static final int indicatorName = 2130772232;
        public static final int maxHeight = 2130772233;
        public static final int maxWidth = 2130772234;
        public static final int minHeight = 2130772235;
        public static final int minWidth = 2130772236;
    }

    public static final class array {
        private array() {
        }

        public static final int uni_gm_img_pick_dlg_items = 2131558400;
    }
}
