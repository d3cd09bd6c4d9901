/*
 * Launches the app twice under Robolectric and checks that the first launch returns an intent for
 * the login screen, fills the static server list in a fixed order and stores a mac of six
 * uppercase hex pairs, and that the second launch neither adds servers nor changes that mac.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.renvavo.ibo4k.flash.activity.modle.ItemModel;
import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pro.fennonor.player.FennonorPro;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsServersStoresMacOnceAndOpensLogin() throws Exception {
        // Emptying the shared static list first keeps entries left by earlier tests in this JVM
        // out of the order and size checks.
        XUtilits.itemList.clear();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app, FennonorPro.mContext);

        Intent next = App.launch();
        assertEquals(login.class.getName(), next.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        for (ItemModel server : XUtilits.itemList) names.add(server.getName());
        assertEquals(List.of("Alpha TV", "Beta Stream"), names);
        String mac = XUtilits.getData(app, "mac_address");
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        App.launch();
        assertEquals(2, XUtilits.itemList.size());
        assertEquals(mac, XUtilits.getData(app, "mac_address"));
    }
}
