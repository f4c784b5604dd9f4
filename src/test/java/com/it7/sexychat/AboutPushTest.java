/*
 * Runs the About screen and the two messaging services under Robolectric and checks what they
 * leave behind: dialogs, toasts, posted notifications, preferences and database values. The About
 * test calls the page client's callbacks itself on two fresh activities, once for a finished load
 * and once for a load error. The push test starts the messaging service with intent extras and
 * counts the notifications it posts. The token test clears Common.settings, starts the instance-id
 * service as a bare process would, and runs it twice, before and after a user id is stored.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The About page, push notifications and the push token. */
public class AboutPushTest extends AppTestBase {

    @Test
    @Config(qualifiers = "de")
    public void aboutLoadsPageThenHidesLoaderOrShowsError() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("About", ((TextView) about.findViewById(R.id.title_textview)).getText().toString());
        WebView webView = (WebView) about.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The address carries the locale as lang=de and the app name unencoded, with its space,
        // and the whole string must match.
        assertEquals("https://www.chatsite.example/omegle/about.php?lang=de&name=Sexy Chat", url);
        // The loader is the latest dialog the activity showed, and it stays open until the page
        // client reports the end of the load.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        // Robolectric loads no page, so the test calls onPageFinished on the client itself to end
        // the load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(loader.isShowing());
        about.findViewById(R.id.close_button).performClick();
        assertTrue(about.isFinishing());

        // A load error, as the WebView reports it from API 23
        AboutActivity failing = Robolectric.setupActivity(AboutActivity.class);
        final WebView failingView = (WebView) failing.findViewById(R.id.webview);
        loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        // This is the overload that takes request and error objects. The request only has to
        // report the main frame and the loaded address. The error's description must reach the
        // toast, and the loader closes as it does on success.
        shadowOf(failingView).getWebViewClient().onReceivedError(failingView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(failingView).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertFalse(loader.isShowing());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWithDataPostsNotificationOnAdminChannel() {
        Intent message = new Intent().putExtra("from", "sender").putExtra("title", "New message").putExtra("message", "Hello there");
        // startCommand(0, 1) passes flags 0 and start id 1 with the intent given to buildService,
        // whose extras are the message's data.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("admin_channel", posted.get(0).getChannelId());
        assertNotNull(manager.getNotificationChannel("admin_channel"));
        assertEquals("New message", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A message with only a notification body and no title or message data posts nothing, so
        // the count stays at the one notification from before.
        Intent noData = new Intent().putExtra("from", "sender").putExtra("gcm.notification.body", "Hi");
        Robolectric.buildService(MyFirebaseMessagingService.class, noData).create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void tokenRefreshStoresTokenAndUserNodes() throws Exception {
        // A process started for the service alone: no screen has made Common
        SharedPreferences before = Common.settings;
        // With no settings object the service has to find its preferences by itself, and the
        // finally block puts the shared one back for the other tests.
        Common.settings = null;
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            assertEquals(token, preferences.getString("firebase token", null));
            // No user id is stored yet, so the token is kept only locally and no devtokens or
            // devlangs value is written.
            assertNull(value("devtokens"));
            assertNull(value("devlangs"));

            // commit() writes the id at once, so the second start sees it and files the token and
            // the language under user 42.
            preferences.edit().putString("profileUserId", "42").commit();
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 2);
            assertEquals(token, value("devtokens/42"));
            assertEquals("en", value("devlangs/42"));
        } finally {
            Common.settings = before;
        }
    }
}
