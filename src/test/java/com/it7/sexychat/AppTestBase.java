package com.it7.sexychat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.WebService;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Shared set-up for the app's tests: the stub web service on kBaseUrlWeb's port, a clean database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static WebService server;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = WebService.start(8089);
        }
        server.reset();
        FirebaseDatabase.resetForTests();
        Common.connectedToFirebase = false;
        Common.connectingToFirebase = false;
        if (Common.unreadMessagesHashMap != null) {
            Common.unreadMessagesHashMap.clear();
        }
        // FileProvider keeps its roots for the process; here each test has a data folder of its own
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (web calls and timers run on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the alert with this message and returns it. */
    static AlertDialog alert(String message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The value at path in the database, read as the app reads it. */
    static Object value(String path) throws Exception {
        final Object[] read = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot.getValue();
                read[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> read[1] != null);
        return read[0];
    }

    /** In the web service's place until stopped: a server whose every answer is a plain-text error page. */
    static HttpServer errorPages() throws Exception {
        server.stop();
        server = null;
        HttpServer pages = HttpServer.create(new InetSocketAddress(8089), 0);
        pages.createContext("/", exchange -> {
            byte[] page = "Internal Server Error".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        return pages;
    }

    /** A form POST to the web service, as a second user or the server's other side. */
    static JSONObject post(String endpoint, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("bundle_id=com.it7.sexychat&bundle_version=1.0");
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Signs a user up on the server and returns its id. */
    static String signup(String username, String password, int gender) throws Exception {
        return post("doSignup.php", "username", username, "password", password, "newpassword", password,
                "gender", gender + "", "tz", "UTC", "thumbWidth", "200").getJSONObject("content").getString("id");
    }

    /** Signs a user up and stores it as the logged-in profile, as LoginDoActivity does. */
    static String loginAs(String username, String password, int gender) throws Exception {
        String id = signup(username, password, gender);
        JSONObject content = post("login.php", "username", username, "password", password).getJSONObject("content");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putBoolean("logged_in", true);
        editor.putString("profileUserId", id);
        editor.putString("profileUsername", username);
        editor.putString("profilePassword", password);
        editor.putInt("profilePaid", 0);
        editor.putString("profileFirebaseEmail", content.getString("firebase_email"));
        editor.putString("profileFirebasePassword", content.getString("firebase_password"));
        editor.commit();
        return id;
    }
}
