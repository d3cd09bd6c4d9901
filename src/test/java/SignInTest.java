/*
 * Tests typed sign-in on the login screen. A sign-in picks a server in the picker dialog, fills
 * both fields and presses the button. An accepted account is then asked for a playlist name, and
 * OK saves a record under the device id in StandIns.playlists and moves on to the home screen. The
 * tests also cover missing fields, no server, refused accounts, Cancel or Back on the name dialog,
 * an empty name, and a save that the panel rejects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dorvitix.pairing.ServerPicker;
import com.renvavo.ibo4k.flash.activity.modle.ItemModel;
import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import iptv.smarters.youtivi.app.HomeActivity;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String FAILED = "Invalid username/password or account has expired.";

    /**
     * server is an index into the picker dialog, which follows itemList order: 0 is Alpha TV and 1
     * is Beta Stream.
     */
    private static void signIn(login screen, int server, String username, String password) {
        ServerPicker.button(screen).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(server);
        screen.editUsername.setText(username);
        screen.editPassword.setText(password);
        screen.loginbtn.performClick();
    }

    /**
     * Waits for the playlist name dialog to show.
     */
    private static Dialog nameDialog(login screen) throws Exception {
        // The name dialog counts as shown only when the latest dialog is showing and holds the
        // text field. This keeps the picker dialog that was just closed from being taken for it.
        int field = XUtilits.getIDS("dialog_ed_text", screen, XUtilits.type_ids);
        App.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(field) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the playlist name dialog, then types the name and presses OK or Cancel.
     */
    private static void name(login screen, String name, String button) throws Exception {
        Dialog dialog = nameDialog(screen);
        ((EditText) dialog.findViewById(XUtilits.getIDS("dialog_ed_text", screen, XUtilits.type_ids))).setText(name);
        dialog.findViewById(XUtilits.getIDS(button, screen, XUtilits.type_ids)).performClick();
    }

    /**
     * null means nothing has been saved for this device.
     */
    private static List<Map<String, String>> saved(login screen) {
        return StandIns.playlists.get(screen.getmac());
    }

    @Test
    public void typedSignInSavesThePlaylistAndRestartsIntoHome() throws Exception {
        login screen = App.loginScreen();
        signIn(screen, 1, "bob", "beta-pass");
        name(screen, "Living room", "dialog_dialogButtonOK");

        // Saving finishes the login screen, and the next started screen must be the home screen.
        // The saved record holds the device id, the chosen server's uuid, the typed name and both
        // credentials.
        App.until(() -> screen.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(Map.of("mac", screen.getmac(), "uuid", XUtilits.itemList.get(1).getUuid(),
                "name", "Living room", "uname", "bob", "pword", "beta-pass")), saved(screen));
    }

    @Test
    public void missingFieldsOrServerAreRefused() throws Exception {
        login screen = App.loginScreen();
        screen.editUsername.setText("bob");
        screen.loginbtn.performClick();
        // With the password empty, the first check fails. Filling the password moves on to the
        // server check, and neither check leaves the loading view shown.
        assertEquals("Plese Enter Username and Password", ShadowToast.getTextOfLatestToast());

        screen.editPassword.setText("beta-pass");
        screen.loginbtn.performClick();
        assertEquals("Please select your server", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.mLoading.getVisibility());
    }

    @Test
    public void unknownOrExpiredAccountIsRefused() throws Exception {
        login screen = App.loginScreen();
        // bob's account is on server 1, so the same login on server 0 is refused. carol on server
        // 1 is refused as well, and neither attempt saves anything.
        signIn(screen, 0, "bob", "beta-pass");
        App.until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.mLoading.getVisibility());

        // Resetting the toast keeps the second wait from passing on the first toast.
        ShadowToast.reset();
        signIn(screen, 1, "carol", "carol-pass");
        App.until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.mLoading.getVisibility());
        assertNull(saved(screen));
    }

    @Test
    public void emptyNameSavesAsRanAndCancelOrBackSavesNothing() throws Exception {
        login screen = App.loginScreen();
        signIn(screen, 0, "alice", "alpha-pass");
        // Cancel, and later Back on a new dialog, each end the attempt with the loading view
        // hidden and nothing saved. The button can then be pressed again with the same fields.
        name(screen, "Unused", "dialog_dialogButtonNO");
        assertEquals(View.GONE, screen.mLoading.getVisibility());
        screen.loginbtn.performClick();
        nameDialog(screen).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.mLoading.getVisibility());
        assertNull(saved(screen));

        screen.loginbtn.performClick();
        // An empty name is still saved, and the record holds the literal "ran" in its place.
        name(screen, "", "dialog_dialogButtonOK");
        App.until(() -> screen.isFinishing());
        assertEquals("ran", saved(screen).get(0).get("name"));
    }

    @Test
    public void panelErrorAnswerIsShown() throws Exception {
        login screen = App.loginScreen();
        // Index 2 is a server with Beta's url but a uuid that servers.php did not list. The
        // account check therefore passes, and only the save is refused.
        XUtilits.itemList.add(new ItemModel("unlisted", "Unlisted", XUtilits.itemList.get(1).getUrl()));
        signIn(screen, 2, "bob", "beta-pass");
        name(screen, "Kitchen", "dialog_dialogButtonOK");
        App.until(() -> "Playlist could not be saved. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.mLoading.getVisibility());
    }
}
