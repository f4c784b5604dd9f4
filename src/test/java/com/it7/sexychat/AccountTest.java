/*
 * Drives the account screens under Robolectric against the local HTTP server on port 8089, then
 * checks the saved preferences, the files written and what the server returns. Screens are chained
 * as a user reaches them: started takes the intent a screen fired and builds the next activity
 * from it. Helpers make a JPEG, pick it through the avatar popup and the album result, and fill in
 * the login form, while assertBannedScreen checks both the banned screen's texts and the cleared
 * session. Tests then ask the server directly, through post or readUrl, whether a change reached
 * it.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Log in, sign up, profile edit and avatar, session check and ban, through the app's screens. */
public class AccountTest extends AppTestBase {

    @Before
    public void noLoader() {
        // Common.loaderIsActive is static and outlives any activity, so each test starts with it
        // cleared, and the error-page case relies on it ending false.
        Common.loaderIsActive = false;
    }

    /** The activity the screen started, of the expected class, created from its intent. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes and consumes the next started intent. If the screen started nothing it is null and
        // the next line throws, failing the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from that intent hands its extras to the new activity's onCreate, and setup
        // takes it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a showing alert with this message and closes it. */
    private static String pref(String key) {
        // Reads a string setting and gives null when the key is absent, so assertNull(pref(...))
        // shows a key was removed and not just emptied.
        return Common.settings.getString(key, null);
    }

    /** A JPEG of the given size written by the test. */
    private static File image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red bitmap is compressed as JPEG at quality 90. Every call writes the same cache
        // file, so the newest image replaces the last one.
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Touches the avatar and picks menu item `item` of its popup. */
    private static void avatarMenu(ProfileActivity profile, int item) {
        ImageView avatar = profile.findViewById(R.id.avatar_imageview);
        // The avatar gets a bare ACTION_UP touch at (0, 0), and the popup is taken as the latest
        // one shown. As the tests use them, item 1 starts the camera, 2 the album picker and 3
        // removes the avatar.
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** "Select photo from Album", answered with an image of this size. */
    private static void pickFromAlbum(ProfileActivity profile, int width, int height) throws Exception {
        avatarMenu(profile, 2);
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        // The picker must be started with Common.PICK_IMAGE_FROM_ALBUM, the code the result below
        // is sent back under.
        assertEquals(Common.PICK_IMAGE_FROM_ALBUM, picker.requestCode);
        Uri uri = Uri.fromFile(image(width, height));
        // Robolectric's MediaStore.Images.Media.getBitmap makes a bitmap of the size hinted here
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        // receiveResult answers the picker's intent with RESULT_OK and the file's URI as data, the
        // way an album app would.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void assertBannedScreen(Activity from) {
        BannedActivity banned = started(from, BannedActivity.class);
        assertEquals("You have been banned", ((TextView) banned.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("Account banned", ((TextView) banned.findViewById(R.id.subtitle_textview)).getText().toString());
        assertTrue(((TextView) banned.findViewById(R.id.description_textview)).getText().toString().startsWith("Your account has been permanently banned."));
        // Each default is the opposite of the expected value, so a check only passes if the screen
        // stored that flag.
        assertFalse(Common.settings.getBoolean("logged_in", true));
        assertTrue(Common.settings.getBoolean("is_banned", false));
        assertNull(pref("profileUserId"));
    }

    private static void login(LoginDoActivity screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Both fields are set before the click, so each call tries exactly the given pair.
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInFromTheDrawer() throws Exception {
        // A user with an avatar on the server
        RequestParams params = new RequestParams();
        // The account is made through doSignup.php with a 300x200 avatar, so the login below has a
        // server avatar to download.
        params.put("username", "loginuser");
        params.put("newpassword", "secret1");
        params.put("gender", "1");
        params.put("thumbWidth", "100");
        params.put("avatar", image(300, 200));
        // A one-element array lets the callback pass its answer out of the anonymous class, and
        // the test waits until it is filled.
        final JSONObject[] signedUp = new JSONObject[1];
        new AsyncHttpClient().post("http://localhost:8089/doSignup.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                signedUp[0] = response;
            }
        });
        waitFor(() -> signedUp[0] != null);
        final String avatarUrl = signedUp[0].getJSONObject("content").getString("avatar");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        Menu menu = ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu();
        // The drawer's login entry starts the chooser screen, which starts the form and then
        // finishes.
        menu.performIdentifierAction(R.id.navigation_menu_login, 0);
        LoginActivity choice = started(main.get(), LoginActivity.class);
        choice.findViewById(R.id.login_button).performClick();
        assertTrue(choice.isFinishing());
        final LoginDoActivity screen = started(choice, LoginDoActivity.class);

        // The name "login" gets the prompt to fill in both fields, and a wrong password gets the
        // mismatch alert. Neither one logs in.
        login(screen, "login", "secret1");
        alert("Please insert your username and password to login.").dismiss();
        login(screen, "loginuser", "secret2");
        alert("Your login datas are not correct: please check your username and password and retry.").dismiss();
        assertFalse(Common.settings.getBoolean("logged_in", false));

        // The right pair logs in: the screen finishes and the server's profile is copied to the
        // settings, with gender 1 stored both as the number and as "Female".
        login(screen, "loginuser", "secret1");
        waitFor(() -> screen.isFinishing());
        assertTrue(Common.settings.getBoolean("logged_in", false));
        assertEquals("1", pref("profileUserId"));
        assertEquals("loginuser", pref("profileUsername"));
        assertEquals("secret1", pref("profilePassword"));
        assertEquals(0, Common.settings.getInt("profilePaid", -1));
        assertEquals("Female", pref("profileGender"));
        assertEquals(1, Common.settings.getInt("gender", -1));
        assertEquals("English", pref("profileLanguage"));
        assertEquals("user1@localhost", pref("profileFirebaseEmail"));
        assertEquals("https://apprtc.appspot.com", pref("apprtcURL"));
        assertEquals(avatarUrl, pref("profileImage"));
        // The avatar counts as downloaded once the local file has as many bytes as the server
        // sends for its address.
        final byte[] served = readUrl(avatarUrl);
        final File avatarFile = new File(Common.profileFilePath);
        waitFor(() -> avatarFile.exists() && avatarFile.length() == served.length);
        waitFor(() -> Common.connectedToFirebase);
        assertEquals("user1@localhost", com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // Pausing and resuming the main screen swaps the drawer's login entry for the profile
        // entry.
        main.pause().resume();
        waitFor(() -> menu.findItem(R.id.navigation_menu_profile).isVisible() && !menu.findItem(R.id.navigation_menu_login).isVisible());

        // The profile screen shows the saved values, the username locked
        menu.performIdentifierAction(R.id.navigation_menu_profile, 0);
        ProfileActivity profile = started(main.get(), ProfileActivity.class);
        EditText username = profile.findViewById(R.id.username_edittext);
        assertEquals("loginuser", username.getText().toString());
        // The username field is disabled for an existing account, unlike on sign-up below.
        assertFalse(username.isEnabled());
        assertEquals("secret1", ((EditText) profile.findViewById(R.id.password_edittext)).getText().toString());
        assertEquals("Female", ((Spinner) profile.findViewById(R.id.gender_spinner)).getSelectedItem());
        assertEquals("English", ((Spinner) profile.findViewById(R.id.language_spinner)).getSelectedItem());
        assertTrue(((ImageView) profile.findViewById(R.id.avatar_imageview)).getDrawable() instanceof BitmapDrawable);

        // The same account, banned: the banned screen instead
        server.setBanned("loginuser", true);
        final LoginDoActivity again = Robolectric.setupActivity(LoginDoActivity.class);
        login(again, "loginuser", "secret1");
        waitFor(() -> again.isFinishing());
        assertBannedScreen(again);

        // An error page instead of the server's answer: the error, no wait left
        HttpServer pages = errorPages();
        try {
            LoginDoActivity errorPage = Robolectric.setupActivity(LoginDoActivity.class);
            login(errorPage, "loginuser", "secret1");
            alert("There has been an error during the operation, please retry.");
            assertFalse(Common.loaderIsActive);
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void signUpWithAvatarFromAlbum() throws Exception {
        // The name is taken beforehand, so the third save below fails on it.
        signup("takenname", "secret1", 0);
        LoginActivity choice = Robolectric.setupActivity(LoginActivity.class);
        choice.findViewById(R.id.signup_button).performClick();
        final ProfileActivity profile = started(choice, ProfileActivity.class);
        EditText username = profile.findViewById(R.id.username_edittext);
        EditText password = profile.findViewById(R.id.password_edittext);
        assertTrue(username.isEnabled());

        // Five characters are one too few for both the username and the password, and each rule
        // has its own alert.
        username.setText("short");
        password.setText("secret1");
        profile.findViewById(R.id.save_button).performClick();
        alert("The username must be at least 6 characters long.").dismiss();
        username.setText("takenname");
        password.setText("short");
        profile.findViewById(R.id.save_button).performClick();
        alert("The password must be at least 6 characters long.").dismiss();
        password.setText("secret1");
        profile.findViewById(R.id.save_button).performClick();
        alert("This username is already taken, please try another one.").dismiss();

        // The avatar is picked before saving, so its file exists and goes up with the new account.
        pickFromAlbum(profile, 800, 600);
        assertTrue(new File(Common.profileFilePath).exists());
        username.setText("newcomer");
        ((Spinner) profile.findViewById(R.id.gender_spinner)).setSelection(1);
        profile.findViewById(R.id.save_button).performClick();
        // Saving answers with the EULA dialog. The session is already stored while the dialog
        // shows, and the screen only closes once it is accepted.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "EULA".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(Common.settings.getBoolean("logged_in", false));
        assertEquals("2", pref("profileUserId"));
        assertEquals("newcomer", pref("profileUsername"));
        assertEquals(1, Common.settings.getInt("gender", -1));
        assertEquals("user2@localhost", pref("profileFirebaseEmail"));
        // The server holds the same bytes as the local avatar file.
        assertArrayEquals(Files.readAllBytes(new File(Common.profileFilePath).toPath()), readUrl(pref("profileImage")));
        assertFalse(profile.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> profile.isFinishing());
        // A fresh login.php call shows that the account exists on the server with that password.
        assertEquals("success", post("login.php", "username", "newcomer", "password", "secret1").getString("result"));
    }

    @Test
    public void editProfileAndAvatar() throws Exception {
        loginAs("edituser", "secret1", 1);
        final ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);

        // Avatar from the album: resized, shown, uploaded
        pickFromAlbum(profile, 1120, 700);
        final File avatarFile = new File(Common.profileFilePath);
        BufferedImage resized = ImageIO.read(avatarFile);
        assertEquals(560, resized.getWidth());
        assertEquals(350, resized.getHeight());
        ImageView avatar = profile.findViewById(R.id.avatar_imageview);
        assertEquals(1120, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // The upload is done once the image address is stored and the loader is off. The server
        // copy must then equal the local file, and a thumbnail must exist.
        waitFor(() -> pref("profileImage") != null && !Common.loaderIsActive);
        assertArrayEquals(Files.readAllBytes(avatarFile.toPath()), readUrl(pref("profileImage")));
        assertTrue(readUrl(pref("profileImageThumb")).length > 0);

        avatarMenu(profile, 1);
        // The camera entry asks for ACTION_IMAGE_CAPTURE with a content URI as its output, not a
        // file URI.
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // Removing the avatar deletes the file and puts the placeholder drawable back.
        avatarMenu(profile, 3);
        assertFalse(avatarFile.exists());
        assertEquals(R.drawable.user_placeholder_1, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // Save: setProfile.php, then the screen closes
        ((EditText) profile.findViewById(R.id.password_edittext)).setText("secret2");
        ((Spinner) profile.findViewById(R.id.gender_spinner)).setSelection(0);
        profile.findViewById(R.id.save_button).performClick();
        waitFor(() -> profile.isFinishing());
        assertEquals("secret2", pref("profilePassword"));
        // Logging in again with the new password shows that the server kept gender 0.
        JSONObject relogin = post("login.php", "username", "edituser", "password", "secret2");
        assertEquals(0, relogin.getJSONObject("content").getInt("gender"));
    }

    @Test
    public void resumeRefreshesProfileAndBansRefusedAccount() throws Exception {
        String id = loginAs("sessionuser", "secret1", 0);
        // The gender is changed on the server only, so the settings are out of date until the main
        // screen refreshes them.
        post("setProfile.php", "id", id, "password", "secret1", "username", "sessionuser", "gender", "1");
        server.setRandomEnabled(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the main screen refreshes the profile, the call address, the random flag and
        // the Firebase link.
        waitFor(() -> "Female".equals(pref("profileGender")) && "https://apprtc.appspot.com".equals(pref("apprtcURL"))
                && Common.settings.getBoolean("random_enabled", false) && Common.connectedToFirebase);

        server.setBanned("sessionuser", true);
        // After the ban, a resume alone makes the main screen finish and open the banned screen.
        main.pause().resume();
        waitFor(() -> main.get().isFinishing());
        assertBannedScreen(main.get());

        // The stored flag alone, logged out: the banned screen at once
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertTrue(next.isFinishing());
        assertBannedScreen(next);
    }

    private static byte[] readUrl(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads 8 KB chunks until read returns -1 at the end of the stream. With a non-empty
            // buffer it never returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
