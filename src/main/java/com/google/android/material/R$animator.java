/*
 * Declares the integer identifiers of animator resources (state-list animators, show, hide and
 * resize motion specs, and line interpolators) as constants that calling code hands to resource
 * lookups instead of writing the numbers inline.
 */
package com.google.android.material;

/**
 * Every field is a static final int set from a literal, so the Java compiler copies each value
 * into any class that reads it; changing a number here reaches those classes only after they are
 * recompiled too.
 */
public final class R$animator {
    public static final int design_appbar_state_list_animator = 2130837506;
    public static final int design_fab_hide_motion_spec = 2130837507;
    public static final int design_fab_show_motion_spec = 2130837508;
    /**
     * Values rise in the order shown but jump from 2130837508 to 2130837536 here, so an identifier
     * can never be worked out by adding one to its neighbour's value.
     */
    public static final int linear_indeterminate_line1_head_interpolator = 2130837536;
    public static final int linear_indeterminate_line1_tail_interpolator = 2130837537;
    public static final int linear_indeterminate_line2_head_interpolator = 2130837538;
    public static final int linear_indeterminate_line2_tail_interpolator = 2130837539;
    public static final int m3_btn_elevated_btn_state_list_anim = 2130837540;
    public static final int m3_btn_state_list_anim = 2130837541;
    public static final int m3_card_elevated_state_list_anim = 2130837542;
    public static final int m3_card_state_list_anim = 2130837543;
    public static final int m3_chip_state_list_anim = 2130837544;
    public static final int m3_elevated_chip_state_list_anim = 2130837545;
    public static final int mtrl_btn_state_list_anim = 2130837546;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837547;
    public static final int mtrl_card_state_list_anim = 2130837548;
    public static final int mtrl_chip_state_list_anim = 2130837549;
    /**
     * The four mtrl_extended_fab motion specs run 2130837550 to 2130837553 in steps of one;
     * keeping each name tied to its own number matters more than the order, since callers hold the
     * number, not the name.
     */
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837550;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837551;
    public static final int mtrl_extended_fab_hide_motion_spec = 2130837552;
    public static final int mtrl_extended_fab_show_motion_spec = 2130837553;
    public static final int mtrl_extended_fab_state_list_animator = 2130837554;
    public static final int mtrl_fab_hide_motion_spec = 2130837555;
    public static final int mtrl_fab_show_motion_spec = 2130837556;
    public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837557;
    public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837558;
}
