/*
 * Holds app-wide state in static fields and offers helpers the screens share: progress and alert
 * dialogs, image resizing and download, the block and report web calls, and the Firebase sign-in.
 * Each constructor call overwrites the context, activity, preferences, version, time zone and file
 * paths, so those statics follow the screen that most recently built a Common. The objects behind
 * null checks (scheduler, ad requests, billing connection, unread map, Firebase references) are
 * built by the first call and kept for the whole process. doUserAction and firebaseSignIn read
 * settings and bundleId, so a Common must be constructed before either runs. firebaseSignIn fills
 * unreadMessagesHashMap and reports changes through local broadcasts.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * Shared state and helpers of the app. Every screen creates it in onCreate; the constructor
 * refreshes the context, activity, preferences and paths, and creates the process-wide objects
 * (scheduler, ad requests, billing connection, Firebase references) only once.
 */
public class Common {

    // Context
    public static Context context;
    /**
     * Reassigned on every construction, so it refers to whichever screen last created a Common.
     */
    public static Activity activity;

    // Preferences
    public static SharedPreferences settings;
    /**
     * An editor taken from the default preferences; changes made through it persist only after
     * commit or apply.
     */
    public static SharedPreferences.Editor editor;

    // App and device
    public static String bundleId;
    /**
     * After construction this is never null: a failed package lookup or a missing version name
     * both leave it empty.
     */
    public static String bundleVersion;
    /**
     * The device's default time zone id, read at construction and not updated afterwards.
     */
    public static String timezoneString;

    // Files
    public static String profileFilePath;
    /**
     * All three are fixed names in the app's private files directory, so each write replaces the
     * earlier file.
     */
    public static String tmpFilePath;
    public static String tmpChatPicture;

    // Image picker request codes
    public static final int PICK_IMAGE_FROM_CAMERA = 1001;
    /**
     * Two distinct request codes, so an image picker result can be matched to the camera or to the
     * album.
     */
    public static final int PICK_IMAGE_FROM_ALBUM = 1002;

    // Timers
    public static ScheduledExecutorService scheduler;
    /**
     * Nothing in this class assigns or cancels this.
     */
    public static ScheduledFuture<?> future;

    // Online users label
    public static int usersCountLabelNew;

    // Progress dialog
    public static boolean loaderIsActive = false;
    /**
     * Only one dialog is tracked at a time. loaderIsActive is set true only after a successful
     * show and false by every hide.
     */
    private static ProgressDialog progressDialog;

    // AdMob
    public static AdRequest adRequestInterstitial;
    public static AdRequest adRequestBanner;

    // Google Play Store
    public static IInAppBillingService mService;
    public static ServiceConnection mServiceConn;
    /**
     * These start as not ready, with empty codes and prices. This class never updates them.
     */
    public static boolean storeIsReady = false;
    public static String billingCode = "";
    public static String product1_price = "";
    public static String product1_price_daily = "";
    public static String product2_price = "";
    public static String product2_price_daily = "";
    public static String product3_price = "";
    public static String product3_price_daily = "";

    // Unread messages: chat id -> unread count
    public static HashMap<Integer, Integer> unreadMessagesHashMap;

    // Firebase
    public static boolean connectedToFirebase = false;
    public static boolean connectingToFirebase = false;
    /**
     * Kept as statics so that they outlive any one screen. Of these, this class assigns only
     * firebaseTypingRef, firebaseStorageRef and firebaseBadgesRef.
     */
    public static DatabaseReference firebaseTypingRef;
    public static DatabaseReference firebaseTypingValueEventListenerRef;
    public static ValueEventListener firebaseTypingValueEventListener;
    public static DatabaseReference firebaseChatMessagesRef;
    public static Query firebaseChatMessagesQuery;
    public static ChildEventListener firebaseChatMessagesQueryChildEventListener;
    public static DatabaseReference firebaseChatClosedRef;
    public static ValueEventListener firebaseChatClosedValueEventListener;
    public static DatabaseReference firebaseChatVideoRef;
    public static ValueEventListener firebaseChatVideoValueEventListener;
    public static DatabaseReference firebaseBadgesRef;
    public static DatabaseReference firebaseBadgesUserRef;
    public static DatabaseReference firebaseDevTokenRef;
    public static DatabaseReference firebaseDevLangsRef;
    public static StorageReference firebaseStorageRef;


    /**
     * Repeated calls are cheap: the per-screen values are reassigned, and each shared object is
     * built only while its field is still null.
     */
    public Common(Activity mActivity, Context mContext) {

        // Context
        context = mContext;
        activity = mActivity;

        // Preferences
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = settings.edit();

        // App and device
        bundleId = mContext.getPackageName();
        try {
            bundleVersion = mContext.getPackageManager().getPackageInfo(bundleId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            bundleVersion = "";
        }
        if (bundleVersion == null) {
            bundleVersion = "";
        }
        timezoneString = TimeZone.getDefault().getID();

        // Files
        File filesDir = mContext.getFilesDir();
        profileFilePath = new File(filesDir, "profile.jpg").getAbsolutePath();
        tmpFilePath = new File(filesDir, "tmp.jpg").getAbsolutePath();
        tmpChatPicture = new File(filesDir, "chat_picture.jpg").getAbsolutePath();

        // Once per process
        if (scheduler == null) {
            // Four threads serve all scheduled work in the process. Nothing here shuts the pool
            // down.
            scheduler = Executors.newScheduledThreadPool(4);
        }

        if (adRequestInterstitial == null) {
            adRequestInterstitial = new AdRequest.Builder().build();
        }
        if (adRequestBanner == null) {
            adRequestBanner = new AdRequest.Builder().build();
        }

        // Billing service connection: MainActivity binds and unbinds it itself
        if (mServiceConn == null) {
            // mService stays null until the service binds and becomes null again when the service
            // drops, so anything that calls it must check it first.
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }
            };
        }

        if (unreadMessagesHashMap == null) {
            // Maps a chat id to its unread count. The badges listener in firebaseSignIn rebuilds
            // it completely.
            unreadMessagesHashMap = new HashMap<Integer, Integer>();
        }

        // Firebase
        FirebaseApp.initializeApp(mContext);
        // The default Firebase app is initialised just above on every construction, so the
        // getInstance calls here find it ready.
        if (firebaseTypingRef == null) {
            firebaseTypingRef = FirebaseDatabase.getInstance().getReference("typing");
        }
        if (firebaseStorageRef == null) {
            firebaseStorageRef = FirebaseStorage.getInstance().getReference();
        }

    } // Common


    // Localized phrase: the English phrase is the key, a written \n is a line break
    public static String getString(String phrase) {

        // No lookup happens. The phrase comes back as given, except that each two-character
        // backslash-n sequence becomes a real line break. The phrase must not be null.
        return phrase.replace("\\n", "\n");

    } // getString


    // Debug log
    public static void log(String message) {

        // Every message goes to logcat at debug level under the tag Common.
        Log.d("Common", message);

    } // log


    // Show the progress dialog, one at a time
    public static void showProgressDialog(Activity mActivity) {

        // Dismissing first keeps at most one dialog alive, so a second show never leaves the
        // earlier dialog on screen with no reference to it.
        hideProgressDialog();

        // If show throws, the error is logged and loaderIsActive stays false, because the hide
        // above already cleared it.
        try {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(getString("Loading..."));
            progressDialog.setCancelable(false);
            progressDialog.show();
            loaderIsActive = true;
        } catch (Exception e) {
            log("showProgressDialog ERROR: " + e.toString());
        }

    } // showProgressDialog


    // Hide the progress dialog
    public static void hideProgressDialog() {

        // A dismiss error is logged. The reference is dropped either way, so the next show starts
        // fresh.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                log("hideProgressDialog ERROR: " + e.toString());
            }
            progressDialog = null;
        }
        loaderIsActive = false;

    } // hideProgressDialog


    // Alert with an OK button only, onOk runs when OK is pressed
    public static void showAlertOkOnly(Activity mActivity, String title, String message, final Runnable onOk) {

        // The dialog cannot be cancelled, so Back and outside taps do nothing. OK closes it and
        // then runs onOk, but only when onOk is not null.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        alertDialog.show();

    } // showAlertOkOnly


    // True when the time falls on the day before today, in the device time zone
    public static boolean isYesterday(long millis) {

        // Compares year and day-of-year against today minus one day, so the year boundary works:
        // on 1 January, a time on 31 December of the previous year counts as yesterday.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(millis);

        return yesterday.get(Calendar.YEAR) == when.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == when.get(Calendar.DAY_OF_YEAR);

    } // isYesterday


    // Resize the image file at srcPath into a JPEG at dstPath, at most width x height
    public static void saveResizedBitmap(String srcPath, String dstPath, int width, int height) {

        // A missing or undecodable file is logged and nothing is written.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            log("saveResizedBitmap: cannot decode " + srcPath);
            return;
        }
        saveResizedBitmap(bitmap, dstPath, width, height);

    } // saveResizedBitmap


    // Resize the bitmap into a JPEG at dstPath, at most width x height, keeping the aspect ratio
    public static void saveResizedBitmap(Bitmap bitmap, String dstPath, int width, int height) {

        // Example: a 2000x1000 bitmap with a limit of 800x800 gives scale min(0.4, 0.8) = 0.4, so
        // it becomes 800x400. A scale of 1 or more keeps the original size, so images are never
        // enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap resized = bitmap;
        if (scale < 1) {
            // Math.max keeps each side at least one pixel. For example, a 4000x2 image at scale
            // 0.2 would otherwise round its height of 0.4 down to 0.
            int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
            resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            // JPEG at quality 90. Errors are logged, not thrown, so the call itself does not tell
            // the caller whether dstPath holds a complete image.
            resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            log("saveResizedBitmap ERROR: " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

    } // saveResizedBitmap


    // Download the URL into filePath in the background
    public static void imageDownload(Context mContext, final String url, final String filePath) {

        // Runs on a new plain thread and returns at once. The caller is not told when, or whether,
        // the file is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                File file = new File(filePath);
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Allows ten seconds for connecting and ten seconds for each read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Any status other than 200 is logged, and any existing file at filePath is
                    // left untouched, because the output file is opened only after this check.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        log("imageDownload " + url + " - HTTP " + connection.getResponseCode());
                        return;
                    }

                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Both streams are closed even when the copy fails. The exception then
                        // reaches the catch below.
                        out.close();
                        in.close();
                    }
                    log("imageDownload " + url + " - saved to " + filePath);

                } catch (Exception e) {
                    log("imageDownload " + url + " - ERROR: " + e.toString());
                    // Deletes a partly written file so that no truncated image is left at
                    // filePath.
                    file.delete();
                } finally {
                    if (connection != null) {
                        // Runs on every path, including the early return for a bad status.
                        connection.disconnect();
                    }
                }

            }
        }).start();

    } // imageDownload


    // Block a user, onSuccess runs on the UI thread when done
    public static void doBlockUser(final Activity mActivity, String userId, final Runnable onSuccess) {

        // Only user_id is set here. doUserAction adds the app identity and the stored credentials.
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        doUserAction(mActivity, "blockUser.php", params, onSuccess);

    } // doBlockUser


    // Report a user with the report type, onSuccess runs on the UI thread when done
    public static void doReportUser(final Activity mActivity, String userId, int type, final Runnable onSuccess) {

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        // The report type is sent as its decimal text; for example, 3 is sent as "3".
        params.put("type", type + "");
        doUserAction(mActivity, "reportUser.php", params, onSuccess);

    } // doReportUser


    // Web service call for doBlockUser and doReportUser
    private static void doUserAction(final Activity mActivity, String page, RequestParams params, final Runnable onSuccess) {

        // WEBSERVICE CALL
        // --------------------------------------------------------------------------------
        final String postURL = mActivity.getResources().getString(R.string.kBaseUrlWeb) + page;
        // Every call carries the app id and version plus the stored profile id and password. A
        // missing setting is sent as an empty string.
        params.put("bundle_id", bundleId);
        params.put("bundle_version", bundleVersion);
        params.put("id", settings.getString("profileUserId", ""));
        params.put("password", settings.getString("profilePassword", ""));
        log(postURL);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(postURL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // onSuccess runs only when the result field equals "success". Any other value
                    // shows the retry alert, and so does a missing result field, because getString
                    // then throws into the catch.
                    if (response.getString("result").equals("success")) {
                        // runOnUiThread runs the callback at once if already on the UI thread and
                        // otherwise posts it there.
                        mActivity.runOnUiThread(onSuccess);
                    } else {
                        showAlertOkOnly(mActivity, getString("Oops!"), getString("There has been an error during the operation, please retry."), null);
                    }

                } catch (Exception e) {
                    log(postURL + " - ERROR: " + e.toString());
                    showAlertOkOnly(mActivity, getString("Oops!"), getString("There has been an error during the operation, please retry."), null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);

                // The same generic retry message as an unsuccessful result.
                showAlertOkOnly(mActivity, getString("Oops!"), getString("There has been an error during the operation, please retry."), null);
            }
        });
        // --------------------------------------------------------------------------------
        // webservice call end

    } // doUserAction


    // Sign in to Firebase, then listen to my badges and to the connection state
    public static void firebaseSignIn() {

        // While a sign-in is in progress, further calls return at once. The completion callback
        // clears the flag whether or not the sign-in succeeded.
        if (connectingToFirebase) {
            return;
        }

        String email = settings.getString("profileFirebaseEmail", "");
        String password = settings.getString("profileFirebasePassword", "");
        // Without stored Firebase credentials nothing happens and the flag stays clear, so a later
        // call can try again.
        if (email.isEmpty() || password.isEmpty()) {
            log("Firebase sign in: no credentials");
            return;
        }

        connectingToFirebase = true;
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                connectingToFirebase = false;

                if (!task.isSuccessful()) {
                    log("Firebase sign in ERROR: " + task.getException());
                    return;
                }

                log("Firebase signed in");

                // Listeners are attached once
                if (connectedToFirebase) {
                    return;
                }
                // This flag is never cleared in this class, so every sign-in after the first
                // successful one returns above without adding listeners.
                connectedToFirebase = true;

                // Unread messages badges
                firebaseBadgesRef = FirebaseDatabase.getInstance().getReference().child("badges").child(settings.getString("profileUserId", ""));
                // Listens on badges/<profileUserId>, whose children map chat ids to unread counts.
                // The listener stays attached for the rest of the process.
                firebaseBadgesRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // The map is cleared and rebuilt from the full snapshot each time, so
                        // chats removed on the server drop out. Example: children 12 -> 3 and 40
                        // -> 1 give {12=3, 40=1}.
                        unreadMessagesHashMap.clear();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            try {
                                // A child whose key or value is not an integer is logged and
                                // skipped, and the rest still load.
                                unreadMessagesHashMap.put(Integer.parseInt(child.getKey()), Integer.parseInt(String.valueOf(child.getValue())));
                            } catch (Exception e) {
                                log("Badge ERROR: " + e.toString());
                            }
                        }

                        // Sent after every rebuild, even one that leaves the map empty, so any
                        // receiver of reloadBadgeCount can read the map again.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("reloadBadgeCount"));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        log("Badges listener cancelled: " + error.getMessage());
                    }
                });

                // Connection state
                FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // .info/connected is the Firebase Realtime Database's own connection flag.
                        // A null value is treated as disconnected.
                        Boolean connected = snapshot.getValue(Boolean.class);
                        if (connected != null && connected) {
                            log("Firebase connected");
                            // Sent on every reconnection, not only the first, and always before
                            // restoreTyping.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("chatConnected"));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("restoreTyping"));
                        } else {
                            log("Firebase disconnected");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("chatDisconnected"));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        log("Connection listener cancelled: " + error.getMessage());
                    }
                });

            }
        });

    } // firebaseSignIn

}
