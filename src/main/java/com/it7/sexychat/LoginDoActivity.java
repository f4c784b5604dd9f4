/*
 * Runs the login screen: it checks the username and password, posts them with the bundle id and
 * version to the web "login.php" endpoint, and handles the JSON reply in asynchronous callbacks. A
 * "success" reply stores the returned profile fields through Common.editor, refreshes the cached
 * avatar file, signs in to Firebase and closes the screen. A "locked" reply clears the stored
 * identity keys, sets "is_banned" and opens BannedActivity. Any other result, a parse error or a
 * network failure shows an alert. The Common constructor in onCreate runs before any
 * Common.getString or dialog call.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

public class LoginDoActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and HTTP callbacks can pass it to the Common
     * dialog helpers.
     */
    private Activity mActivity;

    private Button loginButton, closeButton;
    private EditText usernameEditText, passwordEditText;
    private TextView titleTextView, loginButtonTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logindo);

        loginButton = findViewById(R.id.login_button);
        closeButton = findViewById(R.id.close_button);
        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);

        titleTextView = findViewById(R.id.title_textview);
        loginButtonTextView = findViewById(R.id.login_button_text);

        mActivity = this;

        // Runs before the Common.getString calls below and before any Common dialog or editor call
        // in this screen.
        new Common(this,this);

        titleTextView.setText(Common.getString("Sexy Chat"));
        loginButtonTextView.setText(Common.getString("Log In"));
        usernameEditText.setHint(Common.getString("Username"));
        passwordEditText.setHint(Common.getString("Password"));

        loginButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });

        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Done or a hardware enter key (IME_NULL) submits the login, and Next moves focus to the
        // password field; returning true consumes every action, including ones neither branch
        // handles.
        usernameEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    doLogin();
                }
                else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEditText.requestFocus();
                }
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Focus goes back to the username field each time the screen starts, not only on first
        // creation.
        usernameEditText.requestFocus();
    }

    /**
     * Checks the input and starts the request; all results arrive later in the response handler,
     * so nothing after the post call waits for the server.
     */
    private void doLogin() {

        // Both fields need at least six characters, for example "alice" with "secret1" fails on
        // the five-letter username and shows the "insert" alert without any request.
        if (usernameEditText.getText().toString().length()>=6 && passwordEditText.getText().toString().length()>=6) {

            // The dialog shown here is hidden at the start of onSuccess and in the JSON onFailure;
            // the string onFailure forwards to that one, so every path closes it.
            Common.showProgressDialog(mActivity);

            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "login.php";

            RequestParams postParams = new RequestParams();
            postParams.put("bundle_id", Common.bundleId);
            postParams.put("bundle_version", Common.bundleVersion);
            postParams.put("username", usernameEditText.getText().toString());
            postParams.put("password", passwordEditText.getText().toString());

            // The parameters contain the password, so only the URL is logged
            Common.log(postURL);

            AsyncHttpClient mClient = new AsyncHttpClient();
            mClient.setTimeout(10);
            mClient.post(postURL, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // Hidden before any parsing, so a JSONException thrown below still leaves
                        // the dialog closed before the catch shows its alert.
                        Common.hideProgressDialog();

                        // A reply without a "result" key throws here and is handled by the catch
                        // as a generic error.
                        if (response.getString("result").equals("success")) {

                            // Any missing key in "content" throws and jumps to the catch before
                            // "logged_in" is set to true.
                            Common.editor.putString("profileUserId", response.getJSONObject("content").getString("id"));
                            Common.editor.putString("profileUsername", response.getJSONObject("content").getString("username"));
                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                            // The password comes from the input field, not the reply; later
                            // requests, such as the skip call in MatchedTextActivity, read it back
                            // as "profilePassword".
                            Common.editor.putString("profilePassword", passwordEditText.getText().toString());

                            // Gender 0 is stored as male; any other value is stored as female with
                            // code 1.
                            if (response.getJSONObject("content").getInt("gender")==0) {
                                Common.editor.putString("profileGender", Common.getString("Male"));
                                Common.editor.putInt("gender", 0);
                            }
                            else {
                                Common.editor.putString("profileGender", Common.getString("Female"));
                                Common.editor.putInt("gender", 1);
                            }

                            // ProfileActivity reads and writes "language" as its spinner position (language_id 1 = position 0)
                            Common.editor.putInt("language", response.getJSONObject("content").getInt("language_id") - 1);

                            // A language_id outside 1 to 18 leaves "profileLanguage" at whatever
                            // value was stored before.
                            switch (response.getJSONObject("content").getInt("language_id")) {
                                case 1: Common.editor.putString("profileLanguage", Common.getString("English")); break;
                                case 2: Common.editor.putString("profileLanguage", Common.getString("Español")); break;
                                case 3: Common.editor.putString("profileLanguage", Common.getString("Deutsch")); break;
                                case 4: Common.editor.putString("profileLanguage", Common.getString("Français")); break;
                                case 5: Common.editor.putString("profileLanguage", Common.getString("Português")); break;
                                case 6: Common.editor.putString("profileLanguage", Common.getString("汉语")); break;
                                case 7: Common.editor.putString("profileLanguage", Common.getString("Türkçe")); break;
                                case 8: Common.editor.putString("profileLanguage", Common.getString("Italiano")); break;
                                case 9: Common.editor.putString("profileLanguage", Common.getString("Norsk")); break;
                                case 10: Common.editor.putString("profileLanguage", Common.getString("Svenska")); break;
                                case 11: Common.editor.putString("profileLanguage", Common.getString("Русский")); break;
                                case 12: Common.editor.putString("profileLanguage", Common.getString("Nederlands")); break;
                                case 13: Common.editor.putString("profileLanguage", Common.getString("Dansk")); break;
                                case 14: Common.editor.putString("profileLanguage", Common.getString("Suomi")); break;
                                case 15: Common.editor.putString("profileLanguage", Common.getString("Polski")); break;
                                case 16: Common.editor.putString("profileLanguage", Common.getString("ภาษาไทย")); break;
                                case 17: Common.editor.putString("profileLanguage", Common.getString("日本語")); break;
                                case 18: Common.editor.putString("profileLanguage", Common.getString("조선말")); break;
                                default: break;
                            }

                            Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
                            Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));

                            Common.editor.putString("apprtcURL", response.getJSONObject("content").getString("apprtc"));

                            // Set only after every profile field above has been written, and all
                            // of them are applied together on the next line.
                            Common.editor.putBoolean("logged_in", true);

                            Common.editor.apply();

                            String imgProfileURL = response.getJSONObject("content").getString("avatar");
                            String fileProfilePath = Common.profileFilePath;

                            // An empty avatar skips the download and leaves the stored
                            // "profileImage" keys unchanged.
                            if (!response.getJSONObject("content").getString("avatar").isEmpty()) {

                                File imgProfileFile = new File(fileProfilePath);

                                // With no local file the avatar is always downloaded; with a file,
                                // it is replaced only when the URL differs from the stored
                                // "profileImage". That comparison reads the old value, so it has
                                // to come before the key is overwritten below.
                                if (!imgProfileFile.exists()) {
                                    Common.imageDownload(Common.context, imgProfileURL, fileProfilePath);
                                }
                                else {
                                    if (!imgProfileURL.equals(Common.settings.getString("profileImage", ""))) {
                                        if (imgProfileFile.exists()) {
                                            imgProfileFile.delete();
                                        }
                                        Common.imageDownload(Common.context, imgProfileURL, fileProfilePath);
                                    }
                                }

                                // A second apply is needed because the first one ran before these
                                // avatar keys were written.
                                Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
                                Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));
                                Common.editor.apply();
                            }

                            // Called only after the Firebase email and password above have been
                            // written.
                            Common.firebaseSignIn();

                            finish();

                        }
                        else if (response.getString("result").equals("locked")) {

                            // Removes the identity, password, gender and language keys; the other
                            // keys written on success stay as they are.
                            Common.editor.remove("profileUserId");
                            Common.editor.remove("profileUsername");
                            Common.editor.remove("profilePassword");
                            Common.editor.remove("profileGender");
                            Common.editor.remove("profileLanguage");
                            Common.editor.remove("gender");
                            Common.editor.remove("language");

                            Common.editor.putBoolean("logged_in", false);
                            Common.editor.putBoolean("is_banned", true);
                            Common.editor.apply();

                            // The login screen finishes after launching BannedActivity, so Back
                            // does not return to it.
                            Intent bannedActivityIntent = new Intent(getBaseContext(), BannedActivity.class);
                            startActivity(bannedActivityIntent);

                            finish();
                        }
                        else {
                            // Covers any "result" value other than "success" or "locked".
                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("Your login datas are not correct: please check your username and password and retry."), null);
                        }
                    }
                    catch (Exception e) {
                        Common.log(postURL + " - ERROR: " + e.toString());
                        Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                    // The parent handler runs first, then the dialog is hidden and the generic
                    // alert is shown.
                    super.onFailure(statusCode, headers, e, response);

                    Common.hideProgressDialog();

                    Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                }

                // Casting null to JSONObject selects the JSONObject overload above, so this path
                // also hides the dialog and shows one alert.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    // A body that is not JSON, such as an error page
                    onFailure(statusCode, headers, e, (JSONObject) null);
                }
            });
        }
        else {
            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("Please insert your username and password to login."), null);
        }
    }
}
