/*
 * Provides the profile screen, where the user either signs up for a new account or updates an
 * existing one, and picks, replaces or removes an avatar image. onCreate binds the views, fills
 * the gender and language spinners, restores saved values from Common.settings and wires every
 * listener. The save listener checks the stored "logged_in" flag to choose between doSignup.php
 * and setProfile.php, posts the form, and writes the JSON reply back through Common.editor. The
 * avatar listener starts the camera or a gallery chooser; onActivityResult resizes the picked
 * image into Common.profileFilePath, shows it, and calls uploadPhoto, which posts it only for an
 * account that is already logged in. Everything shares state through Common's static settings,
 * editor, file paths and loaderIsActive flag, so the Common constructor in onCreate must run
 * before any of them are read.
 */
package com.it7.sexychat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every listener is an anonymous class that reads the view fields below, so those fields are
 * usable only after setContentView and the findViewById calls in onCreate have run.
 */
public class ProfileActivity extends AppCompatActivity {

    // Activity
    private Activity mActivity;

    // UI References
    private LinearLayout languageLayout;
    /**
     * The selected positions of these two spinners are stored as ints under "gender" and
     * "language", so the order in which onCreate adds their items fixes what each stored index
     * means.
     */
    private Spinner genderSpinner;
    private Spinner languageSpinner;
    private ImageView avatarImageview;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button saveButton;
    private Button closeButton;
    private LinearLayout genderLayout;
    private TextView genderTextView;
    private TextView languageTextView;
    private TextView avatarTextView;
    private TextView usernameTextView;
    private TextView passwordTextView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView loginButtonTextView;

    /**
     * The order of steps matters: views are found first, then Common is built with this activity,
     * then labels, spinner contents and saved values are applied. Listeners are attached last, so
     * they can only fire once the whole screen is filled.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Super Create
        super.onCreate(savedInstanceState);

        // Set ContentView
        setContentView(R.layout.activity_profile);

        // Setup UI
        saveButton = (Button) findViewById(R.id.save_button);
        closeButton = (Button) findViewById(R.id.close_button);
        usernameEditText = (EditText) findViewById(R.id.username_edittext);
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        genderSpinner = (Spinner) findViewById(R.id.gender_spinner);
        languageSpinner = (Spinner) findViewById(R.id.language_spinner);
        genderLayout = (LinearLayout) findViewById(R.id.gender_layout);
        languageLayout = (LinearLayout) findViewById(R.id.language_layout);
        avatarImageview = (ImageView) findViewById(R.id.avatar_imageview);
        genderTextView = (TextView) findViewById(R.id.gender_textview);
        languageTextView = (TextView) findViewById(R.id.language_textview);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        loginButtonTextView = (TextView) findViewById(R.id.login_button_text);
        subtitleTextView = (TextView) findViewById(R.id.subtitle_textview);
        avatarTextView = (TextView) findViewById(R.id.avatar_textview);
        usernameTextView = (TextView) findViewById(R.id.username_textview);
        passwordTextView = (TextView) findViewById(R.id.password_textview);

        // Setup Activity
        mActivity = this;

        // Setup Common
        new Common(mActivity, this);

        //Setup Texts
        titleTextView.setText(Common.getString("Sexy Chat"));
        // Each visible label and hint comes from Common.getString called with an English phrase,
        // and these calls run only after Common has been constructed with this activity.
        loginButtonTextView.setText(Common.getString("Save"));
        subtitleTextView.setText(Common.getString("INFORMATIONS"));
        avatarTextView.setText(Common.getString("Avatar"));
        usernameTextView.setText(Common.getString("Username"));
        usernameEditText.setHint(Common.getString("Username"));
        passwordTextView.setText(Common.getString("Password"));
        passwordEditText.setHint(Common.getString("Password"));


        // Setup Gender
        final List<String> genderSpinnerArray =  new ArrayList<String>();
        // Position 0 is the first phrase and 1 the second. That index is sent as "gender" in the
        // save request and stored under "gender", so reordering these lines changes the meaning of
        // saved and server-side values.
        genderSpinnerArray.add(Common.getString("Male"));
        genderSpinnerArray.add(Common.getString("Female"));

        // The adapter uses the platform simple_spinner_item layout for each row, and no separate
        // dropdown layout is set.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, genderSpinnerArray);

        genderSpinner.setAdapter(genderAdapter);
        // The prompt is the title shown when the spinner opens in dialog mode, and the same text
        // labels the row next to it.
        genderSpinner.setPrompt(Common.getString("Gender"));

        genderTextView.setText(Common.getString("Gender"));

        // Setup Language
        final List<String> languageSpinnerArray =  new ArrayList<String>();
        // The 18 entries are added in a fixed order, and the stored "language" index points into
        // this list. The language choice is never sent in a request; it is only written to
        // preferences after a successful save.
        languageSpinnerArray.add(Common.getString("English"));
        languageSpinnerArray.add(Common.getString("Español"));
        languageSpinnerArray.add(Common.getString("Deutsch"));
        languageSpinnerArray.add(Common.getString("Français"));
        languageSpinnerArray.add(Common.getString("Português"));
        languageSpinnerArray.add(Common.getString("汉语"));
        languageSpinnerArray.add(Common.getString("Türkçe"));
        languageSpinnerArray.add(Common.getString("Italiano"));
        languageSpinnerArray.add(Common.getString("Norsk"));
        languageSpinnerArray.add(Common.getString("Svenska"));
        languageSpinnerArray.add(Common.getString("Русский"));
        languageSpinnerArray.add(Common.getString("Nederlands"));
        languageSpinnerArray.add(Common.getString("Dansk"));
        languageSpinnerArray.add(Common.getString("Suomi"));
        languageSpinnerArray.add(Common.getString("Polski"));
        languageSpinnerArray.add(Common.getString("ภาษาไทย"));
        languageSpinnerArray.add(Common.getString("日本語"));
        languageSpinnerArray.add(Common.getString("조선말"));

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, languageSpinnerArray);

        // The spinner has no selection listener, so a new choice takes effect only when Save
        // succeeds and stores the position.
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setPrompt(Common.getString("Language"));

        languageTextView.setText(Common.getString("Language"));


        // Load Profile Photo
        File file = new File(Common.profileFilePath);
        // An avatar saved earlier to Common.profileFilePath is decoded and shown. If there is no
        // file, the image view keeps whatever the layout gives it.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            avatarImageview.setImageBitmap(bitmap);
        }

        // Load Data
        usernameEditText.setText(Common.settings.getString("profileUsername", ""));
        passwordEditText.setText(Common.settings.getString("profilePassword", ""));
        genderSpinner.setSelection(Common.settings.getInt("gender", 0));
        languageSpinner.setSelection(Common.settings.getInt("language", 0));

        // Disable editing by Username if already Logged In
        if (Common.settings.getBoolean("logged_in", false)) {
            // Once logged in, the username cannot be edited. The update request still sends the
            // username, read from this disabled field.
            usernameEditText.setEnabled(false);
        }

        // Click Listeners
        saveButton.setOnClickListener(new View.OnClickListener() {
            // Validates the form, then starts one asynchronous POST. The screen closes only from
            // the success path; every other outcome shows an alert and leaves it open.
            @Override
            public void onClick (View v){
                // Taps are ignored while Common.loaderIsActive is true. The username is checked
                // before the password, both by Java string length: "anna12" passes with 6
                // characters, while "anna1" has 5 and brings up the username alert without sending
                // anything.
                if (!Common.loaderIsActive) {
                    // Check Username
                    if (usernameEditText.getText().toString().length() >= 6) {
                        // Check Password
                        if (passwordEditText.getText().toString().length() >= 6) {
                            // Process Registration
                            Common.showProgressDialog(mActivity);

                            // Parameters
                            final RequestParams params = new RequestParams();
                            // The URL is final so the response handler can include it in its error
                            // log.
                            final String postURL;

                            // Logged In
                            if (Common.settings.getBoolean("logged_in", false)) {
                                // Process Profile Update
                                postURL = getResources().getString(R.string.kBaseUrlWeb) + "setProfile.php";

                                // Parameters
                                params.put("bundle_id", Common.bundleId);
                                // On the update path the stored user id and the stored password go
                                // as "id" and "password", while the text typed in the password
                                // field goes as "newpassword" further down. The server therefore
                                // receives both the old and the new password.
                                params.put("bundle_version", Common.bundleVersion);

                                // When no id has been stored, an empty string is sent.
                                params.put("id", Common.settings.getString("profileUserId", ""));

                                params.put("password", Common.settings.getString("profilePassword", ""));

                            } else {
                                // Process Registration
                                postURL = getResources().getString(R.string.kBaseUrlWeb) + "doSignup.php";

                                params.put("bundle_id", Common.bundleId);
                                params.put("bundle_version", Common.bundleVersion);

                                // On signup the typed password is sent twice: here as "password"
                                // and below as "newpassword".
                                params.put("password", passwordEditText.getText().toString());
                            }

                            // These fields are shared by both paths. Gender is sent as the decimal
                            // text of the spinner index, so the second item goes as "1".
                            params.put("username", usernameEditText.getText().toString());
                            params.put("newpassword", passwordEditText.getText().toString());
                            params.put("gender", genderSpinner.getSelectedItemPosition() + "");
                            params.put("tz", Common.timezoneString);
                            // The thumbnail width is read from a string resource and sent as text.
                            params.put("thumbWidth", getResources().getString(R.string.thumb_width));
                            // The avatar file goes with the request only on signup. A logged-in
                            // user's avatar is sent separately by uploadPhoto as soon as it is
                            // picked.
                            if (!Common.settings.getBoolean("logged_in", false)) {
                                File file = new File(Common.profileFilePath);
                                if (file.exists()) {
                                    try {
                                        // put with a File declares FileNotFoundException. If that
                                        // is thrown, the request continues without the "avatar"
                                        // part.
                                        params.put("avatar", file);
                                    } catch (FileNotFoundException fError) {

                                    }
                                }
                            }

                            // Debug
                            Common.log(postURL);

                            // A new client is made for each save, and post returns at once, so
                            // onClick ends while the request is still running. The outcome arrives
                            // in onSuccess or onFailure.
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(10);
                            client.post(postURL, params, new JsonHttpResponseHandler() {

                                // Called when the reply parses as a JSON object. The progress
                                // dialog is hidden first, so it closes whatever the result turns
                                // out to be.
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                                    // Dismiss the progress dialog
                                    Common.hideProgressDialog();

                                    // Any missing key, such as "result" or a field inside
                                    // "content", throws here and lands in the catch block below.
                                    // Because apply comes only after every field has been read,
                                    // nothing is committed in that case.
                                    try {
                                        // Get Result
                                        if (json.getString("result").equals("success")) {

                                            // New signups must accept the EULA before closing
                                            boolean isNewSignup = false;
                                            // The "logged_in" flag is read before this block sets
                                            // it to true, which is what separates a first signup
                                            // from a later update.
                                            if (!Common.settings.getBoolean("logged_in", false)) {
                                                isNewSignup = true;

                                                // Save data to preferences
                                                Common.editor.putString("profileUserId", json.getJSONObject("content").getString("id"));
                                                Common.editor.putInt("profilePaid", 0);
                                                Common.editor.putString("profileImage", json.getJSONObject("content").getString("avatar"));
                                                Common.editor.putString("profileImageThumb", json.getJSONObject("content").getString("avatar_thumb"));
                                                Common.editor.putString("profileUsername", usernameEditText.getText().toString());
                                                Common.editor.putString("profilePassword", passwordEditText.getText().toString());
                                                Common.editor.putInt("gender", genderSpinner.getSelectedItemPosition());
                                                // Both the index and the displayed text of the
                                                // selection are stored; the text is whatever
                                                // Common.getString returned for that item.
                                                Common.editor.putString("profileGender", genderSpinner.getSelectedItem().toString());
                                                Common.editor.putInt("language", languageSpinner.getSelectedItemPosition());
                                                Common.editor.putString("profileLanguage", languageSpinner.getSelectedItem().toString());
                                                Common.editor.putString("profileFirebaseEmail", json.getJSONObject("content").getString("firebase_email"));
                                                Common.editor.putString("profileFirebasePassword", json.getJSONObject("content").getString("firebase_password"));
                                                // Once set, this flag switches later saves to
                                                // setProfile.php and locks the username field the
                                                // next time the screen opens.
                                                Common.editor.putBoolean("logged_in", true);
                                            } else {
                                                // Save data to preferences
                                                Common.editor.putString("profileUserId", json.getJSONObject("content").getString("id"));
                                                Common.editor.putInt("profilePaid", json.getJSONObject("content").getInt("paid"));
                                                Common.editor.putString("profileUsername", usernameEditText.getText().toString());
                                                Common.editor.putString("profilePassword", passwordEditText.getText().toString());
                                                Common.editor.putInt("gender", genderSpinner.getSelectedItemPosition());
                                                Common.editor.putString("profileGender", genderSpinner.getSelectedItem().toString());
                                                Common.editor.putInt("language", languageSpinner.getSelectedItemPosition());
                                                Common.editor.putString("profileLanguage", languageSpinner.getSelectedItem().toString());
                                                Common.editor.putString("profileFirebaseEmail", json.getJSONObject("content").getString("firebase_email"));
                                                Common.editor.putString("profileFirebasePassword", json.getJSONObject("content").getString("firebase_password"));
                                                Common.editor.putBoolean("logged_in", true);
                                            }
                                            // All the puts above are applied together, and only
                                            // after every JSON read has succeeded.
                                            Common.editor.apply();

                                            // Debug
                                            Common.log("logged in");

                                            // Firebase Sign In
                                            Common.firebaseSignIn();

                                            // Close Activity
                                            if (!isNewSignup) {
                                                // An existing account closes the screen at once. A
                                                // new signup closes only after the EULA alert is
                                                // confirmed.
                                                finish();
                                            } else {
                                                // Show EULA
                                                Common.showAlertOkOnly(mActivity, Common.getString("EULA"), Common.getString("I confirm that i am an adult, at least 18 (eighteen) years of age or older and i will use this application responsibly. I will not post any sexual photos or text in my profile. I will not harass, abuse or threaten other users in any way. I will not exchange any content that could cause offence. I will not engage in any unlawful activities. I will not solicit, advertise or sell any services on this application. I have fully reviewed the TERMS OF USE (the full version is found by visiting www.aladdinapp.com/terms.htm). I understand that any violation of any of this terms will result in the immediate termination of my account."), new Runnable() {
                                                    // showAlertOkOnly receives this Runnable, which
                                                    // calls finish. The other alerts pass null and leave
                                                    // the screen open.
                                                    @Override
                                                    public void run() {
                                                        // Close Activity
                                                        finish();
                                                    }
                                                });
                                            }

                                        } else if (json.getString("result").equals("dupusername")) {
                                            // When the reply is "dupusername", nothing is saved
                                            // and the screen stays open so another username can be
                                            // tried.
                                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("This username is already taken, please try another one."), null);
                                        } else {
                                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the process. Please retry."), null);
                                        }
                                    } catch (Exception eResult) {
                                        // Debug
                                        Common.log(postURL + " - ERROR: " + eResult.toString());

                                        // Show Error
                                        Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                                    }
                                }

                                // Handles a failed request that came back with a JSON body. After
                                // the superclass call, it hides the dialog and shows a generic
                                // retry alert.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                                    super.onFailure(statusCode, headers, throwable, json);

                                    // Dismiss the progress dialog
                                    Common.hideProgressDialog();

                                    // Show Error
                                    Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the process. Please retry."), null);
                                }
                            });

                        } else {
                            // Show Error
                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("The password must be at least 6 characters long."), null);
                        }
                    } else {
                        // Show Error
                        Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("The username must be at least 6 characters long."), null);
                    }
                }
            }
        });

        // Closing writes nothing. Preferences change only after a successful save, so any edits
        // made on the screen are dropped.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                    // Close
                    finish();
            }
        });

        // Acts only on ACTION_UP. Returning true for every event consumes the whole gesture, so
        // the image view gets no other click handling.
        avatarImageview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The menu depends on whether Common.profileFilePath exists: without the file it
                // has two items, with it a third "Delete photo" item is added. The item ids 1, 2
                // and 3 are the ones the switch statements match.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Photo Picker
                        final File file = new File(Common.profileFilePath);
                        if (!file.exists()) {
                            // Each popup is built with Common.context and anchored to the avatar
                            // view.
                            PopupMenu popupMenu = new PopupMenu(Common.context, avatarImageview);
                            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, Common.getString("Take picture from Camera"));
                            popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, Common.getString("Select photo from Album"));
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item) {
                                    switch (item.getItemId()) {
                                        // Id 1 is the camera item, added first above.
                                        case 1:
                                            // Camera
                                            // Check permissions
                                            boolean canLaunch = true;
                                            // On API 23 and above, askPermissions returns false
                                            // whenever it had to ask, so nothing launches on that
                                            // tap. For example, on a fresh install the first tap
                                            // only shows the permission request; a second tap
                                            // after granting opens the camera.
                                            if (shouldAskPermissions()) {
                                                canLaunch = askPermissions();
                                            }
                                            if (canLaunch) {
                                                // Create a temp file for Camera
                                                File tmpFile = new File(Common.tmpFilePath);

                                                // Start Intent
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));                   // set the image file name
                                                } else {
                                                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                                                            getApplicationContext().getPackageName() + ".provider",
                                                            tmpFile);
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);                   // set the image file name
                                                }

                                                // This flag gives the receiving app read access to
                                                // the Uri.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                // If no app can handle the capture intent, nothing
                                                // starts and the user sees nothing.
                                                if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                                    // The photo is written to Common.tmpFilePath, and
                                                    // onActivityResult picks it up under
                                                    // Common.PICK_IMAGE_FROM_CAMERA.
                                                    startActivityForResult(intent, Common.PICK_IMAGE_FROM_CAMERA);
                                                }
                                            }

                                            break;

                                        // Id 2 is the album item, added second above.
                                        case 2:
                                            try {
                                                // Pick from Album
                                                // Build Intent
                                                Intent i = new Intent();
                                                i.setType("image/*");
                                                i.setAction(Intent.ACTION_GET_CONTENT);
                                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                // Show Chooser
                                                startActivityForResult(Intent.createChooser(i, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);

                                            } catch (Exception eStart) {
                                                // Error
                                                eStart.printStackTrace();
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                    // Every item is reported as handled.
                                    return true;
                                }
                            });

                            popupMenu.show();

                        } else {
                            // Avatar exists, show delete
                            PopupMenu popupMenu = new PopupMenu(Common.context, avatarImageview);

                            // The first two items repeat the menu above, and id 3 adds deletion of
                            // the existing file.
                            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, Common.getString("Take picture from Camera"));
                            popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, Common.getString("Select photo from Album"));
                            popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, Common.getString("Delete photo"));

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item) {
                                    switch (item.getItemId()) {
                                        // In this menu the capture intent is started directly,
                                        // with no permission request and no resolveActivity test
                                        // before startActivityForResult.
                                        case 1:
                                            // Start Intent
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // Create a temp file for Camera
                                            File tmpFile = new File(Common.tmpFilePath);
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));                   // set the image file name
                                            } else {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                                                        getApplicationContext().getPackageName() + ".provider", tmpFile));
                                            }
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivityForResult(intent, Common.PICK_IMAGE_FROM_CAMERA);
                                            return true;
                                        case 2:
                                            try {
                                                // Build Intent
                                                Intent i = new Intent();
                                                i.setType("image/*");
                                                i.setAction(Intent.ACTION_GET_CONTENT);
                                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                // Show Chooser
                                                startActivityForResult(Intent.createChooser(i, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);

                                            } catch (Exception eStart) {
                                            }
                                            return true;
                                        // Deletion removes only the local file and shows the
                                        // placeholder drawable. No request is sent, and the stored
                                        // profileImage values stay as they were.
                                        case 3:
                                            // Delete
                                            file.delete();
                                            avatarImageview.setImageDrawable(getResources().getDrawable(R.drawable.user_placeholder_1));

                                            return true;
                                        default:
                                            return true;
                                    }
                                }
                            });

                            popupMenu.show();
                        }
                    } catch (Exception e) {
                        // Any exception while building or showing the menu is printed, and the
                        // touch is still consumed.
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Every event on the gender row switches it to the pressed background color. On ACTION_UP
        // the resting color comes back and performClick opens the spinner, so the whole row acts
        // as the spinner's button.
        genderLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                genderLayout.setBackgroundColor(0xFFEFEFEF);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    genderLayout.setBackgroundColor(0xFFFFFFFF);
                    genderSpinner.performClick();
                }

                return true;
            }
        });

        // Same pressed-then-open behaviour as the gender row, here for the language spinner.
        languageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                languageLayout.setBackgroundColor(0xFFEFEFEF);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    languageLayout.setBackgroundColor(0xFFFFFFFF);
                    languageSpinner.performClick();
                }

                return true;
            }
        });
    }

    /**
     * Both branches act only when the result is RESULT_OK; a cancelled pick leaves the current
     * avatar as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Because the camera was given EXTRA_OUTPUT, the photo is read from Common.tmpFilePath
        // rather than from the intent data. It is resized into Common.profileFilePath with 560 by
        // 560 passed as the target size.
        if (requestCode == Common.PICK_IMAGE_FROM_CAMERA) {
            if (resultCode == RESULT_OK) {
                // Save resized Avatar
                Common.saveResizedBitmap(Common.tmpFilePath, Common.profileFilePath, 560, 560);
                Common.saveResizedBitmap(Common.tmpFilePath, Common.profileFilePath, 560, 560);

                // Change
                Bitmap bitmap = BitmapFactory.decodeFile(Common.profileFilePath);
                // The view is filled from the saved file, so it shows the resized image.
                avatarImageview.setImageBitmap(bitmap);

                // Upload Data
                uploadPhoto();
            }
        } else if (requestCode == Common.PICK_IMAGE_FROM_ALBUM) {
            // For the album, the chosen image arrives as a Uri in data. getBitmap decodes it at
            // full size, and the resized copy is what gets written to the profile file.
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    Common.saveResizedBitmap(bitmap, Common.profileFilePath, 560, 560);

                    // Change
                    avatarImageview.setImageBitmap(bitmap);

                    // Upload Data
                    uploadPhoto();

                } catch (IOException e) {
                    // When the image cannot be read, the error is printed and logged, and no
                    // upload happens.
                    e.printStackTrace();
                    Common.log("IMAGE SELECTION ERROR: " + e.getMessage().toString());
                }
            }
        }
    }

    /**
     * Posts the saved avatar file for an account that is already logged in. It does nothing while
     * Common.loaderIsActive is set or before signup; in that case the file stays local and goes
     * with the doSignup.php request instead.
     */
    public void uploadPhoto() {
        if (!Common.loaderIsActive) {
            // Already logged In
            if (Common.settings.getBoolean("logged_in", false)) {
                // Show progress
                Common.showProgressDialog(mActivity);

                // Parameters
                final RequestParams params = new RequestParams();
                final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "uploadAvatar.php";

                // Photo upload parameters
                params.put("bundle_id", Common.bundleId);
                params.put("bundle_version", Common.bundleVersion);
                // The credentials come from stored preferences, not from the text fields, so
                // unsaved edits to the password have no effect here.
                params.put("id", Common.settings.getString("profileUserId", ""));
                params.put("password", Common.settings.getString("profilePassword", ""));
                params.put("thumbWidth", getResources().getString(R.string.thumb_width));

                // If the file is gone, the request is still sent, just without the "avatar" part.
                File file = new File(Common.profileFilePath);
                if (file.exists()) {
                    try {
                        params.put("avatar", file);
                    } catch (FileNotFoundException fError) {

                    }
                }

                // Debug
                Common.log(postURL);

                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(10);
                client.post(postURL, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                        // Dismiss the progress dialog
                        Common.hideProgressDialog();

                        // On "success" only the two avatar URLs are stored and the screen stays
                        // open.
                        try {
                            // Get Result
                            if (json.getString("result").equals("success")) {
                                // Save data to preferences
                                Common.editor.putString("profileImage", json.getJSONObject("content").getString("avatar"));
                                Common.editor.putString("profileImageThumb", json.getJSONObject("content").getString("avatar_thumb"));
                                Common.editor.apply();

                            } else {
                                // Show Error
                                Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
                                // On a non-success reply, an unparsable reply or a failed request,
                                // the local profile file is deleted. The next time the screen
                                // opens, it shows no avatar and offers the two-item menu.
                                File file = new File(Common.profileFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception eResult) {
                            // Debug
                            Common.log(postURL + " - ERROR: " + eResult.toString());

                            // Show Error
                            Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
                            File file = new File(Common.profileFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                        super.onFailure(statusCode, headers, throwable, json);

                        // Dismiss the progress dialog
                        Common.hideProgressDialog();

                        // Show Error
                        Common.showAlertOkOnly(mActivity, Common.getString("Select a username"), Common.getString("Select a password"), null);
                        File file = new File(Common.profileFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
            }
        }
    }

    /**
     * Focus goes to the username field each time the screen starts. The soft keyboard is asked to
     * show only when no username is stored yet, that is, before the first signup.
     */
    @Override
    public void onStart(){
        super.onStart();
        usernameEditText.requestFocus();
        if (Common.settings.getString("profileUsername", "").isEmpty()) {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * True from API 23, where runtime permissions exist. askPermissions is marked for that level
     * and calls checkSelfPermission, so it should only run when this returns true.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Returns true only when the camera, read-storage and write-storage permissions are all
     * already granted. Otherwise it asks for the missing ones and returns false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean askPermissions() {
        // This code identifies the request in the permission result callback.
        int requestCode = 11110;
        List<String> permissionsToRequestList = new ArrayList<String>();
        // Check which permission are needed
        int hasCameraPerm = checkSelfPermission("android.permission.CAMERA");
        int hasReadExternalStoragePerm = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
        int hasWriteExternalStoragePerm = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

        // Only permissions not yet granted are collected. For example, with the camera granted and
        // both storage permissions denied, the list holds two entries.
        if (hasCameraPerm != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequestList.add("android.permission.CAMERA");
        }
        if (hasReadExternalStoragePerm != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequestList.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (hasWriteExternalStoragePerm != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequestList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        // If we need permissions, launch the request
        if (!permissionsToRequestList.isEmpty()) {
            // requestPermissions needs an array, so the list is copied into one of the same size.
            String[] permissionsToRequest = new String[permissionsToRequestList.size()];
            permissionsToRequestList.toArray(permissionsToRequest);
            // The request is asynchronous and the system shows its own dialog. Returning false
            // right away tells the caller not to launch the camera on this tap.
            ActivityCompat.requestPermissions(mActivity, permissionsToRequest, requestCode);
            return false;
        }
        return true;
    }
}
