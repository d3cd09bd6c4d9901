/*
 * Tests QR sign-in on the login screen. The QR button opens a dialog whose image encodes a pairing
 * link ending in a token. Submitting the form for that token makes the screen pick up the details,
 * close the dialog, save the playlist and open the home screen. The dialog also shows a counting
 * progress text, and closing it by its exit button or by destroying the screen must stop that
 * count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.Consumer;

import iptv.smarters.youtivi.app.HomeActivity;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class QrSignInTest {
    @Test
    public void pairedDetailsArriveAndSignIn() throws Exception {
        login screen = App.loginScreen();
        screen.mLoginQR.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView qr = dialog.findViewById(XUtilits.getIDS("login_or_myqr", screen, XUtilits.type_ids));
        // The code image appears only after background work, so the main looper is idled until the
        // view has a drawable.
        App.until(() -> qr.getDrawable() != null);
        String link = App.qrText(qr);
        // The token after '#' is 43 URL-safe base64 characters, the unpadded length for 32 bytes.
        assertTrue(link, link.matches("https://pairing\\.example/add-playlist\\.html#[A-Za-z0-9_-]{43}"));

        String beta = XUtilits.itemList.get(1).getUuid();
        // The name sent is a single space. The saved record below expects "My Playlist" in its
        // place.
        App.pair(link, " ", beta, "bob", "beta-pass");
        App.until(screen::isFinishing);
        assertFalse(dialog.isShowing());
        assertEquals("bob", screen.editUsername.getText().toString());
        // Once the details are picked up, the token must no longer be held in StandIns.pairings.
        assertFalse(StandIns.pairings.containsKey(link.substring(link.indexOf('#') + 1)));
        assertEquals(Map.of("mac", screen.getmac(), "uuid", beta, "name", "My Playlist", "uname", "bob", "pword", "beta-pass"),
                StandIns.playlists.get(screen.getmac()).get(0));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitButtonOrClosedScreenStopsPolling() throws Exception {
        // The controller is kept so the second case can destroy the screen. Both cases use this
        // one screen, so the exit button must leave it able to open a new dialog.
        ActivityController<login> controller = Robolectric.buildActivity(login.class, App.launch()).setup();
        login screen = controller.get();
        assertStops(screen, dialog -> dialog.findViewById(XUtilits.getIDS("login_qr_dialogexit", screen, XUtilits.type_ids)).performClick());
        assertStops(screen, dialog -> controller.destroy());
    }

    /**
     * Opens the QR dialog, waits for it to count, closes it as given and checks that the count stops.
     */
    private static void assertStops(login screen, Consumer<Dialog> close) throws Exception {
        screen.mLoginQR.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(XUtilits.getIDS("login_qr_progresstext", screen, XUtilits.type_ids));
        // Waiting for the first count step makes the close happen while the count is running.
        App.until(() -> progress.getText().length() > 0);
        close.accept(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The counting thread may still post one step after the dialog closes.
        Thread.sleep(400);
        // The text read after 400 ms must be unchanged 600 ms later; any change means the count
        // kept running.
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = progress.getText().toString();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, progress.getText().toString());
    }
}
