/*
 * Stand-in for the host player's home screen, which the login screen restarts into once a
 * playlist is saved (_PanelURL.nextactivity names it).
 */
package iptv.smarters.youtivi.app;

import android.app.Activity;

public class HomeActivity extends Activity {
}
