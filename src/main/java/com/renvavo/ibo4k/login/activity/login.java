/*
 * Signs a device into one of several playlist servers and records the chosen account on a panel,
 * either from typed credentials or from credentials paired by scanning a QR code. Sign-in runs
 * Taskrun, which checks one server from XUtilits.itemList at a time through CheckAsyncTask;
 * onTaskCompleted either moves on to the next server or saves the account through uploadplaylist,
 * which restarts into the next activity on success. The QR path stores a random tag, shows a QR
 * image built from its hash, and polls the panel until credentials arrive. It then deletes the
 * pairing and enters the same Taskrun loop. The index serverIndex, the paired name and provider id,
 * and the mAskName flag are shared across these callbacks and decide which server is used and how
 * the playlist is named.
 */
package com.renvavo.ibo4k.login.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvavo.ibo4k._PanelURL;
import com.renvavo.ibo4k.sport.utilis.ImageLoader;
import com.renvavo.ibo4k.task.CheckAsyncTask;
import com.renvavo.ibo4k.task.SaveAsyncTask;
import com.renvavo.ibo4k.twake.XUtilits;
import com.dorvitix.pairing.ScreenPairing;
import com.dorvitix.pairing.ServerPicker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

/**
 * Acts as the CheckAsyncTask callback, so each server check started by Taskrun reports back to
 * onTaskCompleted on this same instance.
 */
public class login extends Activity implements CheckAsyncTask.OnTaskCompleted{


    public EditText editUsername,editPassword ;
    public Button loginbtn,mLoginQR;
    public RelativeLayout mLoading,baselayout;
    public ImageView mPassshow;
    public TextView mSubtext, mDeviceMac,mMain_titial_one,mMain_titial_tow;
    /**
     * Set only by setPairOptions; when non-null it becomes the playlist name on save and the
     * naming dialog is skipped.
     */
    private String pairedPlaylistName;
    /**
     * When non-empty, Taskrun only tries servers whose uuid equals this value; null or empty lets
     * every server in the list be tried.
     */
    public String pairedProviderId;
    /**
     * Position in XUtilits.itemList of the server being checked; Taskrun reads it, onTaskCompleted
     * advances it on failure, and it is reset to 0 whenever a check run or save ends.
     */
    public int serverIndex = 0;
    /**
     * True when the run was started by the Sign in button and false when started from the QR
     * button; on a successful check it decides whether the user is asked for a playlist name.
     */
    public boolean mAskName = false;
    /** The QR dialog last opened, closed when the screen is destroyed. */
    private Dialog qrDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name through XUtilits.getIDS rather than
        // compile-time R fields.
        setContentView(XUtilits.getIDS(ids.layout_login,this,XUtilits.type_layout));
        // installID must run before run() and prefill, since both use the view fields it assigns.
        installID();
        ServerPicker.install(this);
        run();
        // If the pairing helper has queued options they go to setPairOptions; a null result leaves
        // earlier pair values untouched but still refreshes the server picker.
        String[] queuedOptions = ScreenPairing.prefill(editUsername, editPassword, loginbtn);
        setPairOptions(queuedOptions);
        if (queuedOptions != null) {
            Log.i("PanelPairing", "PLAYLISTS_PAIR_RECEIVED");
        }
        // Stores a fresh tag at start-up so QRTAG is present before any pairing request reads it.
        saveTAG();
    }

    @Override
    protected void onDestroy() {
        // Dismissing runs the QR dialog's dismiss listener, which ends its polling thread.
        if (qrDialog != null) qrDialog.dismiss();
        super.onDestroy();
    }
    /**
     * Asks the panel to drop the pairing for the current tag, then closes the QR dialog and starts
     * the server check with the credentials getqrdata just filled in.
     */
    public void deleteTAG(Button loginButton, Dialog dialog ){
        String generatedTags = XUtilits.getData(login.this,"QRTAG");
        String urlString = _PanelURL.PanelURL()+"playlist/pair.php?device="+generatedTags+"&delete";
        SaveAsyncTask task = new SaveAsyncTask(urlString, new SaveAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    Log.d("deleted_status", result);
                    dialog.dismiss();
                    // Runs even if the delete response is not meaningful; only an exception while
                    // logging or dismissing goes to the fallback branch.
                    Taskrun();
                }catch (Exception o){
                    // Dismissing the dialog also sets isRunning to false through its dismiss
                    // listener, which ends the polling thread.
                    dialog.dismiss();
                    mLoading.setVisibility(View.GONE);
                }
            }
        });
        task.execute();
    }

    /**
     * One poll of the panel for credentials paired to the current tag; it is called each time the
     * dialog's progress reaches 100.
     */
    public void getqrdata(EditText editUsername, EditText editPassword, Dialog dialog, Button loginButton){
        Log.i("PanelPairing", "LOGIN_PAIR_FETCH");
        String generatedTags = XUtilits.getData(login.this,"QRTAG");
        String urlString = _PanelURL.PanelURL()+"playlist/pair.php?device="+generatedTags+"&get";
        SaveAsyncTask task = new SaveAsyncTask(urlString, new SaveAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    // Any status other than "success" does nothing, so the dialog stays open and
                    // the next poll cycle tries again.
                    if (jsonResponse.getString("status").equals("success")) {
                        Log.i("PanelPairing", "LOGIN_PAIR_RECEIVED");
                        JSONObject data = jsonResponse.getJSONObject("data");
                        // Name and provider id are taken from the response before the fields are
                        // filled, so the later Taskrun and save already see the paired playlist
                        // and provider.
                        String[] pairedPlaylist = ScreenPairing.options(data);
                        setPairOptions(pairedPlaylist);
                        String username = data.getString("username");
                        String password = data.getString("password");
                        editUsername.setText(username);
                        editPassword.setText(password);
                        deleteTAG(loginButton,dialog);
                    }
                }catch (Exception o){
                    // A response that is not valid JSON, or lacks the expected keys, only hides
                    // the loading overlay; polling continues while the dialog is open.
                    mLoading.setVisibility(View.GONE);
                }
            }
        });
        task.execute();
    }

    /**
     * Shows the QR pairing dialog and starts a background counter that triggers a panel poll each
     * time it fills.
     */
    public void loginqrdialog(EditText editUsername, EditText editPassword, Button loginButton){
            // A new tag is generated for every dialog opening, so the QR code and the polls below
            // use a tag no earlier dialog used.
            saveTAG();
            // Held in one-element arrays so the worker thread, the posted runnables and the
            // dismiss listener can all change the same value from their lambdas.
            final int[] status = {0};
            Handler handler = new Handler();
            boolean[] isRunning = {
                    true};
            Dialog dialog = new Dialog(login.this);
            qrDialog = dialog;
            View view = LayoutInflater.from(login.this).inflate(XUtilits.getIDS(ids.layout_name_qr_dialog, login.this, XUtilits.type_layout), null);
            dialog.setContentView(view);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            Button mPairExitDialog = view.findViewById(XUtilits.getIDS(ids.id_login_qr_dialogexit, login.this, XUtilits.type_ids));
            ImageView mMyQR = view.findViewById(XUtilits.getIDS(ids.id_login_or_myqr, login.this, XUtilits.type_ids));
            ProgressBar customProgress = view.findViewById(XUtilits.getIDS(ids.id_login_qr_customProgress, login.this, XUtilits.type_ids));
            TextView progressText = view.findViewById(XUtilits.getIDS(ids.id_login_qr_progresstext, login.this, XUtilits.type_ids));

            // The QR image address is derived from the stored tag, so both calls yield the same
            // link for this dialog.
            mMyQR.setTag(getQRlink());
            new ImageLoader(login.this, mMyQR).execute(getQRlink());

            customProgress.setMax(100);
            customProgress.setProgress(0);

            // Counts up to 100 and then polls the panel for the paired account
            new Thread(() -> {
                Log.i("PanelPairing", "LOGIN_QR_WAITING");

                while (true) {
                    // Caps the step at 100: when status is already 100 and not yet reset, next
                    // becomes 99 and the value stays at 100 until the UI runnable sets it back to
                    // 0.
                    int next = (status[0] < 100) ? status[0] : 99;
                    // The flag is read only once per step, so the thread can finish one more sleep
                    // after the dialog closes before it exits.
                    if (!isRunning[0])break;
                    status[0] = next + 1;
                    // Progress views and the poll must run on the main thread, so each step is
                    // posted through the Handler created on it.
                    handler.post(() -> {
                        customProgress.setProgress(status[0]);
                        progressText.setText(status[0] + "%");
                        Log.d("progress", "loginqrdialog: " + status[0]);
                        // With 100 steps of 150 ms each, a poll is sent about every 15 seconds
                        // while the dialog is open.
                        if (status[0] == 100) {
                            getqrdata(editUsername, editPassword, dialog, loginButton);
                            // Restarts the count from 0 so the next poll happens after another
                            // full cycle.
                            status[0]=0;
                        }
                    });
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();

            mPairExitDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The polling loop stops only through this listener, so every way of closing the
            // dialog ends the thread.
            dialog.setOnDismissListener(dialogInterface -> isRunning[0] = false);
            dialog.show();
    }

    /**
     * Looks up every view this screen uses by its resource name; any name missing from the layout
     * leaves that field null.
     */
    public void installID(){
        editUsername =findViewById(XUtilits.getIDS(ids.id_login_ed_username,login.this,XUtilits.type_ids));
        editPassword =findViewById(XUtilits.getIDS(ids.id_login_ed_password,login.this,XUtilits.type_ids));
        loginbtn = findViewById(XUtilits.getIDS(ids.id_login_btn_login,login.this,XUtilits.type_ids));
        mLoading = findViewById(XUtilits.getIDS(ids.id_login_loading,login.this,XUtilits.type_ids));
        mPassshow = findViewById(XUtilits.getIDS(ids.id_login_passshow,login.this,XUtilits.type_ids));
        mSubtext  = findViewById(XUtilits.getIDS(ids.id_login_subtext,login.this,XUtilits.type_ids));
        mDeviceMac = findViewById(XUtilits.getIDS(ids.id_login_version,login.this,XUtilits.type_ids));
        baselayout = findViewById(XUtilits.getIDS(ids.id_baselayout,login.this,XUtilits.type_ids));

        mMain_titial_one=findViewById(XUtilits.getIDS(ids.id_main_tital_one,login.this,XUtilits.type_ids));
        mMain_titial_tow=findViewById(XUtilits.getIDS(ids.id_main_tital_tow,login.this,XUtilits.type_ids));
        mLoginQR = findViewById(XUtilits.getIDS(ids.id_login_qr_button,login.this,XUtilits.type_ids));
    }

    /**
     * Fills titles, hints and button text from _PanelURL, using fixed defaults when a value is
     * empty, and wires the three click handlers.
     */
    public void run(){
        if(!_PanelURL.main_tital_1.isEmpty()){
            mMain_titial_one.setText(_PanelURL.main_tital_1);
        }else{
            mMain_titial_one.setText("");
        }
        if(!_PanelURL.main_tital_2.isEmpty()){
            mMain_titial_tow.setText(_PanelURL.main_tital_2);
        }else{
            mMain_titial_tow.setText("");
        }

        if(!_PanelURL.subtitalText.isEmpty()){
            mSubtext.setText(_PanelURL.subtitalText);
        }else {
            mSubtext.setText("");
        }

        // Shows the value from getmac, which is the same string later sent to the panel as the mac
        // parameter.
        mDeviceMac.setText("Device Mac: "+getmac());
        if(!_PanelURL.usernameText.isEmpty()){
            editUsername.setHint(_PanelURL.usernameText);
        }else {
            editUsername.setHint("username");
        }
        if(!_PanelURL.passwordText.isEmpty()){
            editPassword.setHint(_PanelURL.passwordText);
        }else {
            editPassword.setHint("password");
        }

        if(!_PanelURL.signtext.isEmpty()){
            loginbtn.setText(_PanelURL.signtext);
        }else {
            loginbtn.setText("Sign in");
        }
        mPassshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tests the password variation bit: if it is set the field switches to plain text
                // with the open-eye icon, otherwise it goes back to masked input.
                if ((editPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPassshow.setImageResource(XUtilits.getIDS(ids.drawable_login_eye_on, login.this, XUtilits.type_drawable));
                } else {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPassshow.setImageResource(XUtilits.getIDS(ids.drawable_login_eye_off, login.this, XUtilits.type_drawable));
                }
            }
        });
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; the check counts characters, so input made only
                // of spaces passes.
                if (editUsername.getText().length() > 0 && editPassword.getText().length() > 0) {
                    mAskName = true;
                    // The run starts only when ServerPicker.ready returns true, and always from
                    // the first server in the list.
                    if (ServerPicker.ready(login.this)) {
                        serverIndex = 0;
                        Taskrun();
                    }

                } else {
                    Toast.makeText(login.this, "Plese Enter Username and Password", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mLoginQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the run as QR-started so a successful check without a paired name saves
                // under "ran" instead of asking for a name.
                mAskName = false;
                loginqrdialog(editUsername, editPassword, loginbtn);

            }
        });
    }
    /**
     * Starts at most one server check per call and returns at once; the loop only moves past
     * servers that do not match pairedProviderId.
     */
    public void Taskrun() {
        Log.i("PanelPairing", "ACCOUNT_CHECK_STARTED");
        mLoading.setVisibility(View.VISIBLE);
        while (serverIndex < XUtilits.itemList.size()){
            // For example, with pairedProviderId "B" and servers with uuids A, B, C, index 0 is
            // skipped and the check is sent to index 1.
            if (pairedProviderId == null || pairedProviderId.isEmpty() || pairedProviderId.equals(XUtilits.itemList.get(serverIndex).getUuid()))
            {
             String  username = editUsername.getText().toString();
             String  password =  editPassword.getText().toString();
                try {
                    String encodedUsername = URLEncoder.encode(username, "UTF-8");
                    String encodedPassword = URLEncoder.encode(password, "UTF-8");
                    String baseURL = XUtilits.itemList.get(serverIndex).getUrl();
                    baseURL = baseURL.replaceFirst("/+$", "");
                    String fullURL = baseURL + "/player_api.php?username=" + encodedUsername + "&password=" + encodedPassword;
                    CheckAsyncTask task = new CheckAsyncTask(fullURL,login.this);
                    task.execute();
                    // Stops here; onTaskCompleted resumes the search by advancing serverIndex and
                    // calling Taskrun again.
                    return;
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            serverIndex++;
        }
        // Reached when no remaining server was tried or all of them failed, so the index is reset
        // for the next attempt.
        Log.i("PanelPairing", "ACCOUNT_CHECK_FAILED");
        Toast.makeText(login.this, "Invalid username/password or account has expired.", Toast.LENGTH_SHORT).show();
        mLoading.setVisibility(View.GONE);
        serverIndex = 0;
    }

    @Override
    public void onTaskCompleted(Boolean result) throws UnsupportedEncodingException {
        if (!result) {
            serverIndex++;
            Taskrun();

        } else {


            String encodedMac = URLEncoder.encode(getmac(), "UTF-8");
            // serverIndex still points at the server that just passed, because it changes only on
            // failure or after a run ends.
            String encodedUuid = URLEncoder.encode(XUtilits.itemList.get(serverIndex).getUuid(), "UTF-8");
            String encodedUname = URLEncoder.encode(editUsername.getText().toString(), "UTF-8");
            String encodedPword = URLEncoder.encode(editPassword.getText().toString(), "UTF-8");
            // Naming order: a paired playlist name wins, then a manual sign-in asks the user, and
            // a QR sign-in without a name falls back to "ran".
            if (pairedPlaylistName != null) {
                String encoded = URLEncoder.encode(pairedPlaylistName, "UTF-8");

                uploadplaylist(encodedMac, encodedUuid, encoded, encodedUname, encodedPword);
            } else if (mAskName) {

                playlistnamecode(encodedMac, encodedUuid, encodedUname, encodedPword);


            } else {
                String encoded = URLEncoder.encode("ran", "UTF-8");
                uploadplaylist(encodedMac, encodedUuid, encoded, encodedUname, encodedPword);
            }

        }
    }

    /**
     * Restarts into the class named by activityClassName on a new, cleared task, so the login
     * screen is no longer on the back stack.
     */
    public void restartApp(Context context, String activityClassName) {
        try {
            // Get the activity class by its name
            Class<?> activityClass = Class.forName(activityClassName);

            // Create an intent targeting the activity
            Intent intent = new Intent(context, activityClass);

            // Add flags to clear the task stack and create a new one
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Start the activity
            context.startActivity(intent);

            // Finish the current activity if context is an Activity instance
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch (ClassNotFoundException e) {
            // An unknown class name is only logged; the app stays on this screen and nothing is
            // restarted.
            e.printStackTrace();
        }
    }
    /**
     * Reads the address stored under "mac_address" in the "PREF" preferences; if nothing is
     * stored, the fallback text is what gets shown and sent.
     */
    public String getmac() {
        SharedPreferences sp = getSharedPreferences("PREF", MODE_PRIVATE);
        return sp.getString("mac_address", "no mac find");
    }

    /**
     * Every argument must already be URL-encoded by the caller, since they are joined into the
     * query string unchanged.
     */
    public void uploadplaylist(String mac , String uuid, String name , String uname , String pword) {

       String panelURL =_PanelURL.PanelURL() + "save_playlist.php?mac=" + mac + "&uuid=" + uuid + "&name=" + name + "&uname=" + uname + "&pword=" + pword;
        Log.d("uploadplaylist", "Panel save requested");
      SaveAsyncTask task = new SaveAsyncTask(panelURL, new SaveAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    // Only a response whose status is exactly "success" leads to the restart;
                    // every other outcome hides the overlay and resets serverIndex so a new run
                    // starts from the first server.
                    if ("success".equals(jsonResponse.getString("status"))) {
                        Log.i("PanelPairing", "PANEL_SAVE_SUCCESS");
                        String message = jsonResponse.getString("message");
                        mLoading.setVisibility(View.GONE);
                        serverIndex = 0;
                        Toast.makeText(login.this, message, Toast.LENGTH_SHORT).show();

                        // The activity class to open comes from _PanelURL.nextactivity.
                        restartApp(login.this, _PanelURL.nextactivity);

                    } else {
                        Log.i("PanelPairing", "PANEL_SAVE_FAILED");
                        Toast.makeText(login.this, "Playlist could not be saved. Please try again.", Toast.LENGTH_LONG).show();
                        mLoading.setVisibility(View.GONE);
                        serverIndex = 0;
                    }

                }catch (Exception o){
                    Toast.makeText(login.this, "Playlist could not be saved. Please try again.", Toast.LENGTH_LONG).show();
                    mLoading.setVisibility(View.GONE);
                    serverIndex = 0;
                }
            }
        });
        task.execute();
    }
    /**
     * options[0] is taken as the playlist name and options[1] as the provider id; a null array
     * keeps both previous values.
     */
    public void setPairOptions(String[] options) {
        if (options != null) {
            pairedPlaylistName = options[0];
            pairedProviderId = options[1];
        }
        // Refreshes the picker even when options is null, so it always reflects the current pair
        // state.
        ServerPicker.refresh(this);
    }
    /**
     * Asks for a playlist name after a manual sign-in passes; mac, uuid, uname and pword arrive
     * already encoded.
     */
    public void playlistnamecode(String mac , String uuid, String uname , String pword ) {
        Dialog dialog1 = new Dialog(login.this);
        View view1 = LayoutInflater.from(login.this).inflate(XUtilits.getIDS(ids.layout_name_dialog, login.this, XUtilits.type_layout), null);
        dialog1.setContentView(view1);
        if (dialog1.getWindow() != null) {
            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        EditText ed_title = view1.findViewById(XUtilits.getIDS(ids.id_dialog_ed_text, login.this, XUtilits.type_ids));
        Button buttonOK = view1.findViewById(XUtilits.getIDS(ids.id_dialog_dialogButtonOK, login.this, XUtilits.type_ids));
        Button buttonNO = view1.findViewById(XUtilits.getIDS(ids.id_dialog_dialogButtonNO, login.this, XUtilits.type_ids));
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name;
                String encoded = "";

                // An empty name falls back to "ran", the same default the QR path uses.
                if (ed_title.getText().toString().length() <= 0) {
                    name = "ran";
                    try {
                        encoded = URLEncoder.encode(name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    name = ed_title.getText().toString();
                    try {
                        encoded = URLEncoder.encode(name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }

                uploadplaylist(mac, uuid, encoded, uname, pword);

                // The dialog closes after the save request has been started; the overlay is hidden
                // later by the upload callback.
                dialog1.dismiss();
            }
        });
        buttonNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling saves nothing; hiding the overlay here is what ends the visible
                // sign-in attempt.
                dialog1.dismiss();

                mLoading.setVisibility(View.GONE);

            }
        });
        // The back key or a touch outside cancels the dialog like the cancel button.
        dialog1.setOnCancelListener(dialogInterface -> mLoading.setVisibility(View.GONE));
        dialog1.show();


    }

    /**
     * Replaces QRTAG with a new random tag, so any earlier QR code and the polls for it no longer
     * match the stored value.
     */
    public void saveTAG() {

        String tag = generateTag();
        XUtilits.saveData(login.this, "QRTAG", tag);

    }
    /**
     * Builds a 28-character tag with each character picked by SecureRandom from 36 upper-case
     * letters and digits.
     */
    public String generateTag() {
        StringBuilder tag = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        for (int i = 0; i < 28; i++) {
            int index = random.nextInt(chars.length());
            tag.append(chars.charAt(index));
        }
        return tag.toString();
    }
    /**
     * Hashes the stored tag with SHA-256 and encodes the 32 bytes as unpadded URL-safe Base64,
     * giving a 43-character fragment for the pairing page link; that link is then encoded as the
     * data parameter of a QR image request.
     */
    public String getQRlink() {
        try {
            // The pairing tag stored by saveTAG()
            String generatedTags = XUtilits.getData(login.this, "QRTAG");

            // Ensure UTF-8 encoding for the tag
            byte[] tagBytes = generatedTags.getBytes("UTF-8");

            // Compute SHA-256 hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Only the hash goes into the QR code, while the polls in getqrdata and deleteTAG send
            // the raw tag.
            byte[] hashedTag = digest.digest(tagBytes);

            // Convert byte array to Base64 URL encoded string
            String encodedTag = Base64.encodeToString(hashedTag, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            // Construct the next URL
            String nextUrl = "https://pairing.example/add-playlist.html" + "#" + encodedTag;

            // URL-encode the nextUrl for the data parameter
            String encodedNextUrl = Uri.encode(nextUrl);

            // Construct the final URL
            String baseUrl = "https://api.qrserver.com/v1/create-qr-code/";
            // Fixes the image size, quiet zone and colours of the returned QR code.
            String params = "?size=300x300&qzone=4&color=07182d&bgcolor=fafdff&data=";
            return baseUrl + params + encodedNextUrl;

        } catch (Exception e) {
            // Any failure, including a missing stored tag, is rethrown unchecked, so the dialog
            // cannot open without a QR link.
            throw new RuntimeException(e);
        }
    }

}
