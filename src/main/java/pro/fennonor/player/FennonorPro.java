/*
 * Application subclass that publishes its application context through a static field once created.
 */
package pro.fennonor.player;

import android.content.Context;

import iptv.smarters.youtivi.app.MyApp;

public class FennonorPro extends MyApp {
    public static Context mContext;

    public FennonorPro() {
        super(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only after super.onCreate returns, so code running inside the parent's onCreate
        // cannot rely on it.
        mContext = this.getApplicationContext();

    }

}
