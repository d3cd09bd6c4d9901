/*
 * The panel's address, the login screen's texts and the screen opened after a playlist is saved.
 */
package com.renvavo.ibo4k;

public class _PanelURL {
    public static String main_tital_1 = "Fennonor";
    public static String main_tital_2 = "Pro";
    public static String subtitalText = "Sign in with your playlist account";
    public static String usernameText = "Username";
    public static String passwordText = "Password";
    public static String signtext = "Sign in";
    public static String nextactivity = "iptv.smarters.youtivi.app.HomeActivity";

    public static String PanelURL() {
        return "https://pairing.example/api/";
    }
}
