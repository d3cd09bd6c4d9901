/*
 * Robolectric tests of the login screen's fixed parts. They check the texts it copies from
 * _PanelURL and its fallbacks for blank ones, and the stored device id it shows. They also check
 * the eye button that masks and unmasks the password, and the server button, which lists
 * XUtilits.itemList in a dialog or shows a toast when the list is empty. Each test builds its
 * screen through App.loginScreen, so the launcher's server load has run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;

import com.dorvitix.pairing.ServerPicker;
import com.renvavo.ibo4k._PanelURL;
import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Test
    public void showsPanelTextsOrFallbacksAndTheDeviceMac() throws Exception {
        login screen = App.loginScreen();
        assertEquals(_PanelURL.main_tital_1, screen.mMain_titial_one.getText().toString());
        assertEquals(_PanelURL.main_tital_2, screen.mMain_titial_tow.getText().toString());
        assertEquals(_PanelURL.subtitalText, screen.mSubtext.getText().toString());
        assertEquals(_PanelURL.usernameText, screen.editUsername.getHint().toString());
        assertEquals(_PanelURL.passwordText, screen.editPassword.getHint().toString());
        assertEquals(_PanelURL.signtext, screen.loginbtn.getText().toString());
        // FlashActivity stores this id in preferences on first start, so the label must show
        // exactly that value after its prefix.
        String mac = XUtilits.getData(screen, "mac_address");
        assertEquals("Device Mac: " + mac, screen.mDeviceMac.getText().toString());
        // Before any choice, the server button shows a fixed prompt rather than a server name.
        assertEquals("Select server ▾", ServerPicker.button(screen).getText().toString());

        // The six static texts are kept here and restored in finally. A failed assertion would
        // otherwise leave them blank for whatever runs after it.
        String[] texts = {_PanelURL.main_tital_1, _PanelURL.main_tital_2, _PanelURL.subtitalText,
                _PanelURL.usernameText, _PanelURL.passwordText, _PanelURL.signtext};
        _PanelURL.main_tital_1 = _PanelURL.main_tital_2 = _PanelURL.subtitalText = "";
        _PanelURL.usernameText = _PanelURL.passwordText = _PanelURL.signtext = "";
        try {
            // run() applies the texts again. With all six blank, the title stays empty, while both
            // hints and the button fall back to fixed words.
            screen.run();
            assertEquals("", screen.mMain_titial_one.getText().toString());
            assertEquals("username", screen.editUsername.getHint().toString());
            assertEquals("password", screen.editPassword.getHint().toString());
            assertEquals("Sign in", screen.loginbtn.getText().toString());
        } finally {
            _PanelURL.main_tital_1 = texts[0];
            _PanelURL.main_tital_2 = texts[1];
            _PanelURL.subtitalText = texts[2];
            _PanelURL.usernameText = texts[3];
            _PanelURL.passwordText = texts[4];
            _PanelURL.signtext = texts[5];
        }
    }

    @Test
    public void eyeTogglesPasswordMaskAndIcon() throws Exception {
        login screen = App.loginScreen();
        // 1 | 128 = 129, plain text with the password variation. One click drops the variation to
        // 1, and a second click restores 129.
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(masked, screen.editPassword.getInputType());

        screen.mPassshow.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, screen.editPassword.getInputType());
        // The icon is compared by the resource id it was created from, looked up by the same names
        // as ids.drawable_login_eye_on and ids.drawable_login_eye_off.
        assertEquals(XUtilits.getIDS("login_eye_on", screen, XUtilits.type_drawable),
                shadowOf(screen.mPassshow.getDrawable()).getCreatedFromResId());

        screen.mPassshow.performClick();
        assertEquals(masked, screen.editPassword.getInputType());
        assertEquals(XUtilits.getIDS("login_eye_off", screen, XUtilits.type_drawable),
                shadowOf(screen.mPassshow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serverButtonListsServersAndShowsTheChoice() throws Exception {
        login screen = App.loginScreen();
        Button button = ServerPicker.button(screen);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<>();
        for (CharSequence name : shadowOf(dialog).getItems()) names.add(name.toString());
        // The dialog lists names in itemList order, as FlashActivity loaded them from servers.php.
        assertEquals(List.of("Alpha TV", "Beta Stream"), names);

        shadowOf(dialog).clickOnItem(1);
        assertEquals("Beta Stream", button.getText().toString());
        // Picking item 1 keeps that server's uuid as the provider id, not its displayed name.
        assertEquals(XUtilits.itemList.get(1).getUuid(), screen.pairedProviderId);
    }

    @Test
    public void serverButtonWithNoServersShowsToast() throws Exception {
        login screen = App.loginScreen();
        // The list is cleared after the screen is built, so the button must read itemList at click
        // time. In that case it shows a toast and opens no dialog.
        XUtilits.itemList.clear();
        ServerPicker.button(screen).performClick();
        assertEquals("No servers available. Please reopen the app to refresh.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }
}
