/*
 * Test helper: starts the app as Android would, from the manifest's launcher screen with the
 * stand-in servers running, and runs the main looper while background answers arrive.
 */
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvavo.ibo4k.login.activity.login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandIns;

final class App {
    /**
     * Runs the launcher screen and returns the intent of the screen it starts.
     */
    static Intent launch() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static login loginScreen() throws Exception {
        return Robolectric.buildActivity(login.class, launch()).setup().get();
    }

    /**
     * Idles the main looper until the condition holds, for at most 30 seconds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
