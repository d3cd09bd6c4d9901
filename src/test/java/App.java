/*
 * Test helper: starts the app as Android would, from the manifest's launcher screen with the
 * stand-in servers running, and runs the main looper while background answers arrive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.renvavo.ibo4k.login.activity.login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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
        return nextStarted();
    }

    /**
     * Waits for the app to start a screen and returns its intent.
     */
    static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static login loginScreen() throws Exception {
        return Robolectric.buildActivity(login.class, launch()).setup().get();
    }

    /**
     * Reads the QR code that an ImageView shows, as a plain image of the code alone (zxing's general
     * search for the finder patterns misses about one link in sixty).
     */
    static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * Submits the pairing page's form for the token of a QR link, as a phone would.
     */
    static void pair(String link, String name, String server, String username, String password) throws Exception {
        String form = "token=" + link.substring(link.indexOf('#') + 1) + "&playlist_name=" + URLEncoder.encode(name, "UTF-8")
                + "&provider_id=" + server + "&username=" + username + "&password=" + password;
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals("Playlist sent to your device.", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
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
