/*
 * Stand-in for the host player's home screen, which the login screen restarts into once a
 * playlist is saved (_PanelURL.nextactivity names it). It shows one ImageView with the QR code
 * of ScreenPairing.
 */
package iptv.smarters.youtivi.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.dorvitix.pairing.ScreenPairing;

public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        setContentView(image);
        ScreenPairing.bind(this, image);
    }
}
