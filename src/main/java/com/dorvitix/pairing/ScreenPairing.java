/*
 * Shows a QR code for a random pairing secret on an activity, polls a pairing endpoint with that
 * secret every three seconds while the activity is resumed, and hands any returned username and
 * password to a login screen through a static field. bind draws the first code, registers
 * lifecycle callbacks and schedules poll on one background thread. receive runs on the UI thread,
 * stores the data in pending, starts the login activity, deletes the server entry on the worker
 * and rotates to a fresh secret. The login side calls prefill, which consumes pending once. stop,
 * triggered by detaching the image or destroying the activity, ends polling for good.
 */
package com.dorvitix.pairing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ScreenPairing implements Application.ActivityLifecycleCallbacks {
    private static final String API =
            "https://pairing.example/api/playlist/pair.php?device=";
    private static final String WEBSITE =
            "https://portal.example/add-playlist.html#";
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int QR_SIZE = 360;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Handoff from receive to prefill; static so it outlives this instance, and cleared on read so
     * each payload is used once.
     */
    private static JSONObject pending;

    private final Activity screen;
    private final ImageView image;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * visible is true from bind until stop, resumed follows this activity's resume and pause; both
     * are volatile because poll reads them on the worker thread.
     */
    private volatile boolean visible;
    private volatile boolean resumed;
    /**
     * Raw 28-character string sent in requests; stays null until the first rotate succeeds, so
     * poll skips until then.
     */
    private volatile String secret;
    /**
     * Touched only on the UI thread; stops a second receive from starting while one is in
     * progress.
     */
    private boolean opening;

    private ScreenPairing(Activity screen, ImageView image) {
        this.screen = screen;
        this.image = image;
    }

    /**
     * A null image makes this a no-op: no code, no polling.
     */
    public static void bind(Activity screen, ImageView image) {
        if (image != null) new ScreenPairing(screen, image).bind();
    }

    private void bind() {
        // resumed starts false, so the scheduled polls return at once until the lifecycle callback
        // reports this activity resumed.
        rotate();
        visible = true;
        screen.getApplication().registerActivityLifecycleCallbacks(this);
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) { stop(); }
        });
        // Fixed delay counts from the end of each poll, so a slow request (up to 10 s connect plus
        // 10 s read) postpones the next one instead of overlapping it.
        worker.scheduleWithFixedDelay(this::poll, 0, 3, TimeUnit.SECONDS);
    }

    // Creates a new random secret and shows the QR code of its SHA-256 hash.
    private void rotate() {
        try {
            // 28 symbols, each drawn uniformly from the 36 in ALPHABET.
            StringBuilder builder = new StringBuilder(28);
            for (int i = 0; i < 28; i++) {
                builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            }
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes("UTF-8"));
            // 32 hash bytes give 43 URL-safe characters with no padding or line breaks, so the
            // token fits after the fragment mark.
            String token = Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            BitMatrix matrix = new QRCodeWriter().encode(WEBSITE + token, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: module (x, y) lands at y * width + x; set modules get the
                    // dark colour, the rest the light one.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF07182D : 0xFFFAFDFF;
                }
            }
            image.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            // Assigned last, so if hashing or encoding throws, the old secret and old code both
            // stay in use.
            secret = builder.toString();
        } catch (Exception ignored) {
        }
    }

    private void poll() {
        // Snapshot so the request and the later receive use the same secret even if rotate
        // replaces it meanwhile.
        String current = secret;
        if (!visible || !resumed || current == null) return;
        try {
            JSONObject response = request(current, "get");
            JSONObject data = response.optJSONObject("data");
            // Both username and password must be non-empty; otherwise polling just continues.
            if (data != null && !data.optString("username").isEmpty() && !data.optString("password").isEmpty()) {
                screen.runOnUiThread(() -> receive(current, data));
            }
        } catch (Exception ignored) {
        }
    }

    private void receive(String token, JSONObject data) {
        // State is checked again on the UI thread because it can change after poll posts; a token
        // that no longer equals secret means this answer was already handled or superseded.
        if (!visible || !resumed || !token.equals(secret) || opening || screen.isFinishing()) return;
        opening = true;
        try {
            Intent intent = new Intent().setClassName(screen, "com.renvavo.ibo4k.login.activity.login");
            // Set before startActivity so the started screen can read it; a RuntimeException here
            // clears it again.
            pending = data;
            screen.startActivity(intent);
            // The network call stays off the UI thread; its failure is ignored.
            worker.execute(() -> {
                try {
                    request(token, "delete");
                } catch (Exception ignored) {
                }
            });
            // A new secret makes further polls ask about a different entry, so the same answer is
            // never acted on twice.
            rotate();
            Toast.makeText(screen, "Playlist details received. Checking configured servers.", Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
            pending = null;
        } finally {
            opening = false;
        }
    }

    /**
     * Returns null when nothing is pending; otherwise fills both fields, posts a click so it runs
     * after the current UI work, and returns options.
     */
    public static String[] prefill(EditText username, EditText password, Button login) {
        JSONObject data = pending;
        pending = null;
        if (data == null) return null;
        username.setText(data.optString("username"));
        password.setText(data.optString("password"));
        login.post(login::performClick);
        return options(data);
    }

    /**
     * Yields {name, providerId}; a blank or missing playlist_name becomes "My Playlist", and a
     * missing provider_id becomes "".
     */
    public static String[] options(JSONObject data) {
        String name = data.optString("playlist_name", "").trim();
        String providerId = data.optString("provider_id", "").trim();
        return new String[]{name.isEmpty() ? "My Playlist" : name, providerId};
    }

    /**
     * The visible check makes repeat calls harmless; shutdownNow interrupts a running poll and
     * drops queued tasks.
     */
    private void stop() {
        if (!visible) return;
        visible = false;
        resumed = false;
        screen.getApplication().unregisterActivityLifecycleCallbacks(this);
        worker.shutdownNow();
    }

    /**
     * Callbacks fire for every activity in the application, so each handler compares against this
     * screen.
     */
    @Override public void onActivityResumed(Activity resumedScreen) {
        if (resumedScreen == screen) resumed = true;
    }
    @Override public void onActivityPaused(Activity pausedScreen) {
        if (pausedScreen == screen) resumed = false;
    }
    @Override public void onActivityDestroyed(Activity destroyedScreen) {
        if (destroyedScreen == screen) stop();
    }
    @Override public void onActivityCreated(Activity screen, Bundle state) { }
    @Override public void onActivityStarted(Activity screen) { }
    @Override public void onActivityStopped(Activity screen) { }
    @Override public void onActivitySaveInstanceState(Activity screen, Bundle state) { }

    private static JSONObject request(String secret, String action) throws Exception {
        // The query is the secret followed by "&get" or "&delete"; the secret is only letters and
        // digits, so no encoding is needed.
        URL endpoint = new URL(API + secret + "&" + action);
        HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Caps the body at 8192 bytes: for example, 8000 bytes held plus a 1024-byte read
                // throws.
                if (output.size() + count > 8192) throw new IllegalStateException("Unexpected response size");
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }
}
