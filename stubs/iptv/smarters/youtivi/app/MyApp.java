/*
 * Stand-in for the host player's Application class, which this app extends; the host itself is
 * not part of this project.
 */
package iptv.smarters.youtivi.app;

import android.app.Application;

public class MyApp extends Application {
    public MyApp(int unused) {
    }
}
