/*
 * Tests pairing from the home screen, which shows a QR image of a link. Details submitted for that
 * link make the app start the login screen, which signs in by itself, saves the playlist and goes
 * back home. While the home screen is paused nothing is picked up. On resume the login screen
 * starts, and a refused account leaves it open with an error toast.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import iptv.smarters.youtivi.app.HomeActivity;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScreenPairingTest {
    /**
     * Starts the app and opens the home screen, resumed.
     */
    private ActivityController<HomeActivity> home() throws Exception {
        App.launch();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private static String link(ActivityController<HomeActivity> home) throws Exception {
        // The QR image is the first child of the home screen's content root.
        return App.qrText((ImageView) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    private login startedLogin() throws Exception {
        Intent next = App.nextStarted();
        assertEquals(login.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(login.class, next).setup().get();
    }

    @Test
    public void pairedDetailsSignInAutomatically() throws Exception {
        String link = link(home());
        // This link points at a different host than the login dialog's link, but uses the same
        // token form.
        assertTrue(link, link.matches("https://portal\\.example/add-playlist\\.html#[A-Za-z0-9_-]{43}"));
        String beta = XUtilits.itemList.get(1).getUuid();
        // Nothing on the login screen is touched here: the details alone must carry the sign-in
        // through to the save.
        App.pair(link, "Bedroom", beta, "bob", "beta-pass");

        login screen = startedLogin();
        App.until(screen::isFinishing);
        assertEquals(Map.of("mac", screen.getmac(), "uuid", beta, "name", "Bedroom", "uname", "bob", "pword", "beta-pass"),
                StandIns.playlists.get(screen.getmac()).get(0));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingIsPickedUpWhilePausedAndARefusedAccountStaysOnLogin() throws Exception {
        ActivityController<HomeActivity> home = home();
        home.pause();
        // Server 0 with a wrong password, so the later sign-in must be refused.
        App.pair(link(home), "", XUtilits.itemList.get(0).getUuid(), "alice", "wrong");
        // Four seconds pass while paused, and no screen may be started in that time.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        home.resume();
        // Resuming must pick up the details sent while paused and start the login screen.
        login screen = startedLogin();
        App.until(() -> "Invalid username/password or account has expired.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused account keeps the login screen open instead of returning home.
        assertFalse(screen.isFinishing());
    }
}
