/*
 * Maps string resource names to fixed integer ids so code can pass a named constant wherever an
 * API takes a resource id. All ids sit in one nested Strings class and none are computed at run
 * time.
 */
package com.velletix.resources;

/**
 * Final with only static members; it only serves as a namespace.
 */
public final class Resources2 {

    /**
     * Every field is a static final int set from a constant, so Java inlines each value into the
     * classes that use it; after changing a value, those callers must be recompiled or they keep
     * the old number.
     */
    public static final class Strings {

        public static final int abc_action_bar_home_description = 0x7f050000;

        public static final int abc_action_bar_home_description_format = 0x7f050001;

        public static final int abc_action_bar_home_subtitle_description_format = 0x7f050002;

        public static final int abc_action_bar_up_description = 0x7f050003;

        public static final int abc_action_menu_overflow_description = 0x7f050004;

        public static final int abc_action_mode_done = 0x7f050005;

        public static final int abc_activity_chooser_view_see_all = 0x7f050006;

        public static final int abc_activitychooserview_choose_application = 0x7f050007;

        public static final int abc_capital_off = 0x7f050008;

        public static final int abc_capital_on = 0x7f050009;

        public static final int abc_search_hint = 0x7f05000a;

        public static final int abc_searchview_description_clear = 0x7f05000b;

        public static final int abc_searchview_description_query = 0x7f05000c;

        public static final int abc_searchview_description_search = 0x7f05000d;

        public static final int abc_searchview_description_submit = 0x7f05000e;

        public static final int abc_searchview_description_voice = 0x7f05000f;

        public static final int abc_shareactionprovider_share_with = 0x7f050010;

        public static final int abc_shareactionprovider_share_with_application = 0x7f050011;

        public static final int abc_toolbar_collapse_description = 0x7f050012;

        /**
         * The values are not in declaration order: this id is higher than the two that follow, so
         * nothing may assume the ids run in sequence.
         */
        public static final int dra_rate_app = 0x7f050054;

        /**
         * Each id in this class is distinct; a new entry must not reuse an existing value, or two
         * names would fetch the same resource.
         */
        public static final int search_menu_title = 0x7f05002c;

        public static final int status_bar_notification_info_overflow = 0x7f05002d;

        /**
         * The ids here run in sequence again and continue on from dra_rate_app above.
         */
        public static final int abc_font_family_body_1_material = 0x7f050055;

        public static final int abc_font_family_body_2_material = 0x7f050056;

        public static final int abc_font_family_button_material = 0x7f050057;

        public static final int abc_font_family_caption_material = 0x7f050058;

        public static final int abc_font_family_display_1_material = 0x7f050059;

        public static final int abc_font_family_display_2_material = 0x7f05005a;

        public static final int abc_font_family_display_3_material = 0x7f05005b;

        public static final int abc_font_family_display_4_material = 0x7f05005c;

        public static final int abc_font_family_headline_material = 0x7f05005d;

        public static final int abc_font_family_menu_material = 0x7f05005e;

        public static final int abc_font_family_subhead_material = 0x7f05005f;

        public static final int abc_font_family_title_material = 0x7f050060;
    }

}
