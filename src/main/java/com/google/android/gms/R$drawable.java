/*
 * Holds int identifiers that Android code passes to resource lookups to get drawable images for
 * sign-in buttons, +1 icons and an attribution badge.
 */
package com.google.android.gms;

/**
 * The class is final and has only static fields, so it is used for its constants alone; because
 * they are compile-time constants, other classes take in the numbers when they are built, so a
 * change here does not reach classes that were not rebuilt.
 */
public final class R$drawable {
	/**
	 * The sign-in ids run without gaps from 2130837631 to 2130837654, 24 in all, one for each icon
	 * or text variant in each state and dark or light theme.
	 */
	public static final int common_signin_btn_icon_dark = 2130837631;
	public static final int common_signin_btn_icon_disabled_dark = 2130837632;
	public static final int common_signin_btn_icon_disabled_focus_dark = 2130837633;
	public static final int common_signin_btn_icon_disabled_focus_light = 2130837634;
	public static final int common_signin_btn_icon_disabled_light = 2130837635;
	public static final int common_signin_btn_icon_focus_dark = 2130837636;
	public static final int common_signin_btn_icon_focus_light = 2130837637;
	public static final int common_signin_btn_icon_light = 2130837638;
	public static final int common_signin_btn_icon_normal_dark = 2130837639;
	public static final int common_signin_btn_icon_normal_light = 2130837640;
	public static final int common_signin_btn_icon_pressed_dark = 2130837641;
	public static final int common_signin_btn_icon_pressed_light = 2130837642;
	public static final int common_signin_btn_text_dark = 2130837643;
	public static final int common_signin_btn_text_disabled_dark = 2130837644;
	public static final int common_signin_btn_text_disabled_focus_dark = 2130837645;
	public static final int common_signin_btn_text_disabled_focus_light = 2130837646;
	public static final int common_signin_btn_text_disabled_light = 2130837647;
	public static final int common_signin_btn_text_focus_dark = 2130837648;
	public static final int common_signin_btn_text_focus_light = 2130837649;
	public static final int common_signin_btn_text_light = 2130837650;
	public static final int common_signin_btn_text_normal_dark = 2130837651;
	public static final int common_signin_btn_text_normal_light = 2130837652;
	public static final int common_signin_btn_text_pressed_dark = 2130837653;
	public static final int common_signin_btn_text_pressed_light = 2130837654;
	/**
	 * The four +1 ids run without gaps from 2130837712 to 2130837715, apart from the sign-in run.
	 */
	public static final int ic_plusone_medium_off_client = 2130837712;
	public static final int ic_plusone_small_off_client = 2130837713;
	public static final int ic_plusone_standard_off_client = 2130837714;
	public static final int ic_plusone_tall_off_client = 2130837715;
	/**
	 * The dark and light variants have adjacent ids, 2130837746 and 2130837747.
	 */
	public static final int powered_by_google_dark = 2130837746;
	public static final int powered_by_google_light = 2130837747;
}
