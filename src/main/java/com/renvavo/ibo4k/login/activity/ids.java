/*
 * Names of the resources that the login screen looks up through XUtilits.getIDS.
 */
package com.renvavo.ibo4k.login.activity;

/**
 * Each value is a resource name that XUtilits.getIDS turns into an id, paired with type_layout,
 * type_ids or type_drawable to match its group. getIDS returns 0 when no resource has that name
 * and type, so each value must match a resource name exactly.
 */
public class ids {
    /**
     * Layout names: the login screen itself, the QR sign-in dialog and the dialog that asks for a
     * playlist name.
     */
    public static final String layout_login = "login";
    public static final String layout_name_qr_dialog = "login_qr_dialog";
    public static final String layout_name_dialog = "name_dialog";

    /**
     * View ids on the login layout. The tests look several of these up by the same literal names.
     */
    public static final String id_baselayout = "baselayout";
    public static final String id_main_tital_one = "main_tital_one";
    public static final String id_main_tital_tow = "main_tital_tow";
    public static final String id_login_subtext = "login_subtext";
    public static final String id_login_version = "login_version";
    public static final String id_login_ed_username = "login_ed_username";
    public static final String id_login_ed_password = "login_ed_password";
    public static final String id_login_passshow = "login_passshow";
    public static final String id_login_btn_login = "login_btn_login";
    public static final String id_login_qr_button = "login_qr_button";
    public static final String id_login_loading = "login_loading";

    /**
     * View ids inside the QR dialog: its exit button, the image of the code, and the progress view
     * with its text.
     */
    public static final String id_login_qr_dialogexit = "login_qr_dialogexit";
    public static final String id_login_or_myqr = "login_or_myqr";
    public static final String id_login_qr_customProgress = "login_qr_customProgress";
    public static final String id_login_qr_progresstext = "login_qr_progresstext";

    /**
     * View ids inside the name dialog: the text field and its OK and Cancel buttons.
     */
    public static final String id_dialog_ed_text = "dialog_ed_text";
    public static final String id_dialog_dialogButtonOK = "dialog_dialogButtonOK";
    public static final String id_dialog_dialogButtonNO = "dialog_dialogButtonNO";

    /**
     * The eye button's two icons, checked in the tests by the resource they were made from.
     */
    public static final String drawable_login_eye_on = "login_eye_on";
    public static final String drawable_login_eye_off = "login_eye_off";
}
