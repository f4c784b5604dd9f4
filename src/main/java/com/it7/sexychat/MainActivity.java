/*
 * Drives the home screen of a chat app. The user picks text or video chat and a wanted gender,
 * then the start button leads to login, a premium screen, an interstitial ad or a matching screen,
 * depending on the stored login, payment and counter settings. onCreate builds the views and
 * starts a 50 ms ticker that steps the displayed online count toward a target number. onResume
 * refreshes the account with the server, starts a 5 s random walk of that target, and polls the
 * Play billing service every 10 s until subscription prices load; onPause stops the walk and
 * unbinds billing. Most shared state lives in Common's static members (settings, editor,
 * scheduler, billing service, prices), which both the main-thread callbacks and the scheduler
 * tasks read and write.
 */
package com.it7.sexychat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Besides handling clicks, it listens to the navigation drawer, so drawer items open the login,
 * profile, messages, premium and about screens.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Activity mActivity;
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private Button typeChatButton, typeVideoButton, manButton, everyoneButton, womanButton, startButton;
    private ImageView manButtonImageView, everyoneButtonImageView, womanButtonImageView, backgroundAnimated;
    private TextView unreadPin, usersCountLabel, menuMessagesTextView, onlineUsersTextView, typeChatTextView, typeVideoTextView, selectGenderTextView, genderManTextView, genderWomanTextView, genderEveryoneTextView;
    private ImageView navigationHeaderBackgroundImageview;
    private BadgeDrawerToggle mBadgeDrawerToggle;
    private int conversationStartCount;
    /**
     * Geometry of the horizontal selection slider in pixels, filled in once the tab row is
     * measured: pos1 is where it sits under the text tab, pos2 where it sits under the video tab,
     * and width is the row width.
     */
    private float type_button_pos1, type_button_pos2, type_button_width;
    private boolean canPlaySound, fakeMatch, usersCountActive, startConversationTimerPendingRequest;
    /**
     * typeSelected is 0 for text and 1 for video. genderSelected is 0 for everyone, 1 for man and
     * 2 for woman. Both go into the matching intents as extras. usersCountLabelCurrent is the
     * number on screen, moved one unit per tick toward Common.usersCountLabelNew.
     */
    private int typeSelected, genderSelected, usersCountLabelCurrent, backgroundAnimatedVectorX, backgroundAnimatedVectorY;
    private Handler startConversationTimer;
    private InterstitialAd mInterstitialAd;
    /**
     * Handle of the 50 ms ticker started in onCreate; onDestroy cancels it through this handle.
     */
    private Future<?> updateUsersCountTimer;
    /**
     * Created on the main thread, so the delayed target updates posted through it run there, and
     * stopUsersCount can drop all pending ones with one call.
     */
    private final Handler usersCountHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        setContentView(R.layout.activity_main);

        // Set globals
        mActivity = this;

        // Set defaults
        new Common(this, this);

        // AdMob interstitial ad
        mInterstitialAd = new InterstitialAd(this);
        // The first ad is requested at creation so it can already be loaded when the start-button
        // counter reaches its threshold; isLoaded is checked at show time, and an unloaded ad lets
        // the match start instead.
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(Common.adRequestInterstitial);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each close builds a fresh request and preloads the next ad, so a later threshold
                // can again find an ad loaded.
                Common.adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        // Ask Marshmallow permissions
        if (shouldAskPermissions()) {
            // Runs only on API 23 and later. The result comes back with request code 11110, which
            // onRequestPermissionsResult passes only to the superclass, so this prompt asks up
            // front and the video path checks again before use.
            askPermissions();
        }


        // Buttons selection slider animation helper
        final View type_chat_selection = findViewById(R.id.type_chat_selection);
        // The tab row whose measured width sizes and places the selection slider.
        final View layout_type_chat = findViewById(R.id.layout_type_chat);
        mToolbar = (Toolbar) findViewById(R.id.navigation_action);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        typeChatButton = (Button) findViewById(R.id.button_type_chat_text);
        typeVideoButton = (Button) findViewById(R.id.button_type_chat_video);
        manButton = (Button) findViewById(R.id.man_button);
        everyoneButton = (Button) findViewById(R.id.everyone_button);
        womanButton = (Button) findViewById(R.id.woman_button);
        final LinearLayout layout_man = (LinearLayout) findViewById(R.id.layout_man);
        final LinearLayout layout_everyone = (LinearLayout) findViewById(R.id.layout_everyone);
        final LinearLayout layout_woman = (LinearLayout) findViewById(R.id.layout_woman);
        usersCountLabel = (TextView) findViewById(R.id.usersCountLabel);
        manButtonImageView = (ImageView) findViewById(R.id.man_button_imageview);
        everyoneButtonImageView = (ImageView) findViewById(R.id.everyone_button_imageview);
        womanButtonImageView = (ImageView) findViewById(R.id.woman_button_imageview);
        startButton = (Button) findViewById(R.id.start_button);
        onlineUsersTextView = (TextView) findViewById(R.id.onlineusers_textview);
        typeChatTextView = (TextView) findViewById(R.id.type_chat_textview);
        typeVideoTextView = (TextView) findViewById(R.id.type_video_textview);
        selectGenderTextView = (TextView) findViewById(R.id.selectgender_textview);
        genderManTextView = (TextView) findViewById(R.id.gender_man_textview);
        genderWomanTextView = (TextView) findViewById(R.id.gender_woman_textview);
        genderEveryoneTextView = (TextView) findViewById(R.id.gender_everyone_textview);

        // Localize
        onlineUsersTextView.setText(Common.getString("Online users"));
        // Each visible text is looked up through Common.getString, using the English text as the
        // key.
        typeChatTextView.setText(Common.getString("Text chat"));
        typeVideoTextView.setText(Common.getString("Video chat"));
        selectGenderTextView.setText(Common.getString("Select the gender you are searching for"));
        genderManTextView.setText(Common.getString("Man"));
        genderWomanTextView.setText(Common.getString("Woman"));
        genderEveryoneTextView.setText(Common.getString("Everyone"));
        startButton.setText(Common.getString("Start a conversation"));

        // Messages menu icon counter
        menuMessagesTextView = (TextView) navigationView.getMenu().findItem(R.id.navigation_menu_messages).getActionView();

        // Set menu texts
        MenuItem menuItemLogin = navigationView.getMenu().findItem(R.id.navigation_menu_login);
        // These lookups expect every id to exist in the navigation menu; a missing id makes
        // findItem return null and the setTitle calls below throw.
        MenuItem menuItemMessages = navigationView.getMenu().findItem(R.id.navigation_menu_messages);
        MenuItem menuItemProfile = navigationView.getMenu().findItem(R.id.navigation_menu_profile);
        MenuItem menuItemPremium = navigationView.getMenu().findItem(R.id.navigation_menu_premium);
        MenuItem menuItemAbout = navigationView.getMenu().findItem(R.id.navigation_menu_about);

        menuItemLogin.setTitle(Common.getString("Login / Sign up"));
        menuItemMessages.setTitle(Common.getString("Messages"));
        menuItemProfile.setTitle(Common.getString("Profile"));
        menuItemPremium.setTitle(Common.getString("Premium"));
        menuItemAbout.setTitle(Common.getString("About"));

        // Init Firebase
        FirebaseApp.initializeApp(this);

        // Update unread messages on badge count update broadcast
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(reloadBadgeCount, new IntentFilter("reloadBadgeCount"));

        setSupportActionBar(mToolbar);
        // The badge toggle takes the place of a plain drawer toggle so the drawer icon can carry
        // the unread count; syncState matches the icon to the drawer's current open state.
        mBadgeDrawerToggle = new BadgeDrawerToggle(this, mDrawerLayout, 0, 0);
        mDrawerLayout.addDrawerListener(mBadgeDrawerToggle);
        mBadgeDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationView.setNavigationItemSelectedListener(this);
        mBadgeDrawerToggle.setBadgeColor(getResources().getColor(R.color.navigation_badge_background));
        mBadgeDrawerToggle.setBadgeTextColor(getResources().getColor(R.color.navigation_badge_text));
        // The badge starts hidden; the reloadBadgeCount receiver turns it on only when the unread
        // total is positive.
        mBadgeDrawerToggle.setBadgeEnabled(false);


        // Size and place the type selection slider once the layout is measured
        final ViewTreeObserver viewTreeObserver = layout_type_chat.getViewTreeObserver();
        // If the observer is no longer alive, no listener is added, and the slider is then never
        // sized, placed or made visible by this code.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once, so the sizing runs only on the first
                    // layout pass and not on every later relayout.
                    layout_type_chat.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int width = layout_type_chat.getWidth();

                    type_button_width = width;
                    type_button_pos1 = -150;
                    // Example: a row width of 400 gives pos1 = -150 and pos2 = -150 + 400 + 150 =
                    // 400, and the slider width becomes 550, so the slider starts 150 px left of
                    // the row and is 150 px wider than it.
                    type_button_pos2 = type_button_pos1 + type_button_width + 150;

                    ViewGroup.LayoutParams params = type_chat_selection.getLayoutParams();
                    // The changed width takes effect only after requestLayout; the view is made
                    // visible only once it has its size and position.
                    params.width = (int) type_button_width + 150;
                    type_chat_selection.setX(type_button_pos1);
                    type_chat_selection.requestLayout();
                    type_chat_selection.setVisibility(View.VISIBLE);
                }
            });
        }


        // Tab text chat click listener
        typeChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates only when the slider rests exactly at the video position, so tapping
                // the text tab while it is already selected moves nothing; the selection and icons
                // are still reset on every tap.
                if (type_chat_selection.getX() == type_button_pos2) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(type_chat_selection, "translationX", type_button_pos2, type_button_pos1);
                    animation.setDuration(300);
                    animation.start();
                }
                // In text chat the everyone icon uses the plain drawable and the two gender icons
                // use the premium variants, which matches the start-button rule that only a
                // specific gender needs payment for text chat.
                typeSelected = 0;
                manButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_man_premium));
                everyoneButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_everyone));
                womanButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_woman_premium));
            }
        });


        // Tab video chat click listener
        typeVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the text tab: the slider animates only from the exact text position to
                // the video position.
                if (type_chat_selection.getX() == type_button_pos1) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(type_chat_selection, "translationX", type_button_pos1, type_button_pos2);
                    animation.setDuration(300);
                    animation.start();
                }
                typeSelected = 1;
                manButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_man_premium));
                // Video chat shows all three icons as premium; the start button also treats every
                // video choice as premium when the videochat_premium resource is 1.
                everyoneButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_everyone_premium));
                womanButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.gender_woman_premium));
            }
        });


        // Gender man click listener
        manButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tapped gender row gets the highlight background;
                // setBackgroundResource(0) clears it from the other two rows, so exactly one row
                // is highlighted after a tap.
                genderSelected = 1;
                layout_man.setBackground(getResources().getDrawable(R.drawable.button_gender));
                layout_everyone.setBackgroundResource(0);
                layout_woman.setBackgroundResource(0);
            }
        });


        // Gender everyone click listener
        everyoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected = 0;
                layout_man.setBackgroundResource(0);
                layout_everyone.setBackground(getResources().getDrawable(R.drawable.button_gender));
                layout_woman.setBackgroundResource(0);
            }
        });


        // Gender woman click listener
        womanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected = 2;
                layout_man.setBackgroundResource(0);
                layout_everyone.setBackgroundResource(0);
                layout_woman.setBackground(getResources().getDrawable(R.drawable.button_gender));
            }
        });


        // Define online users simulation
        canPlaySound = false;
        // Both Firebase flags start false so that doCheckLogin's success path will try to sign in.
        Common.connectedToFirebase = false;
        Common.connectingToFirebase = false;
        // Starting target for the online count, from 300 to 399. The current value starts equal to
        // it, so no counting animation runs at first.
        Common.usersCountLabelNew = 300 + (int) (Math.random() * 100);
        usersCountLabelCurrent = Common.usersCountLabelNew;
        typeSelected = 0;
        genderSelected = 0;
        // Stays off until onResume calls startUsersCount, which starts the 5 s random walk of the
        // target.
        usersCountActive = false;
        Runnable updateUsersCountRunnable = new Runnable() {

            @Override
            public void run() {
                updateUsersCountDo();
            }
        };
        // Ticker on Common's scheduler that runs at once and then every 50 ms. Each run moves the
        // shown number one step toward the target, so a gap of 20 closes in about one second.
        updateUsersCountTimer = Common.scheduler.scheduleAtFixedRate
                (updateUsersCountRunnable, 0, 50, TimeUnit.MILLISECONDS);

    } // onCreate


    @Override
    protected void onResume() {
        // Every return to this screen re-reads the login state and refreshes account data, because
        // other screens can log in, log out or buy.
        super.onResume();

        // Update profile menu item
        setLoggedInStatus();

        // Do checkLogin call in background to refresh data
        doCheckLogin();

        // Check if random profiles are enabled
        checkRandomProfiles();

        // Start users count
        startUsersCount();

        // Connect to Google Play Store
        try {

            // Execute subscriptions check
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Binds to the Play Store package explicitly. connectToStore later calls
            // Common.mService, and any failure there, such as the service not being connected yet,
            // is caught and logged.
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, Common.mServiceConn, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            // A bind failure is only printed; connectToStore then fails to load prices, and the
            // schedule below keeps retrying while storeIsReady stays false.
            e.printStackTrace();
        }
        // Execute subscriptions check end

        // Execute connectToStore function in schedule to let the store to load
        Common.storeIsReady = false;
        // Runs on the scheduler thread every 10 s. It tries the store while no price has loaded,
        // and cancels its own schedule once storeIsReady is true, whether this task or another
        // path set it.
        Runnable connectToStoreRunnable = new Runnable() {

            @Override
            public void run() {
                if (Common.storeIsReady == false) {
                    connectToStore();
                } else {
                    Common.future.cancel(true);
                }
            }
        };
        // The first run can finish before scheduleAtFixedRate returns: the lock makes its cancel
        // wait until this schedule is stored in Common.future
        synchronized (Common.class) {
            // The first run starts at once and later runs follow every 10 s; fixed-rate runs of
            // one task never overlap, so a slow connectToStore only delays the next attempt.
            Common.future = Common.scheduler.scheduleAtFixedRate
                    (connectToStoreRunnable, 0, 10L, TimeUnit.SECONDS);
        }
        // connectToStore schedule end

    } // onResume


    @Override
    protected void onPause() {
        // Stopping the count here pairs with startUsersCount in onResume, so the target only
        // changes while the screen is visible; the 50 ms ticker keeps running until onDestroy.
        super.onPause();

        // Stop users count
        stopUsersCount();

        // Unbind store connection
        try {

            if (Common.mServiceConn != null) {
                // On Android, unbinding a connection that is not bound throws
                // IllegalArgumentException; the catch keeps onPause from crashing in that case.
                Common.activity.unbindService(Common.mServiceConn);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    } // onPause


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered on the same LocalBroadcastManager instance used in onCreate, so the
        // receiver, which touches this activity's views, gets no broadcasts after destroy.
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(reloadBadgeCount);
        // cancel(false) lets a tick that is already running finish and stops all later ones.
        updateUsersCountTimer.cancel(false);

    } // onDestroy


    // Options menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes presses on the home button to open or close the drawer; any other
        // item goes to the superclass.
        if (mBadgeDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);

    } // onOptionsItemSelected


    // Navigation menu item click
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Each known item opens its screen on top of this one; an unknown id only closes the
        // drawer.
        switch (item.getItemId()) {

            case R.id.navigation_menu_login:
                Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(loginIntent);
                break;

            case R.id.navigation_menu_profile:
                Intent profileIntent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(profileIntent);
                break;

            case R.id.navigation_menu_messages:
                Intent i = new Intent(getBaseContext(), MessagesActivity.class);
                startActivity(i);
                break;

            case R.id.navigation_menu_premium:
                Intent premiumIntent = new Intent(getBaseContext(), PremiumActivity.class);
                startActivity(premiumIntent);
                break;

            case R.id.navigation_menu_about:
                Intent aboutIntent = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(aboutIntent);
                break;

            default:
                break;
        }

        // Returning true makes the drawer show the tapped item as the selected one.
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;

    } // onNavigationItemSelected


    // Do checkLogin call
    public void doCheckLogin() {

        Common.log("Do check login");

        // Check login
        if (Common.settings.getBoolean("logged_in", false)) {

            // WEBSERVICE CALL
            // --------------------------------------------------------------------------------
            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "checkBlacklist.php";
            // Credentials come from settings, and a missing id or password is sent as an empty
            // string. The server's result decides whether the account stays logged in.
            RequestParams params = new RequestParams();
            params.put("bundle_id", Common.bundleId);
            params.put("bundle_version", Common.bundleVersion);
            params.put("id", Common.settings.getString("profileUserId", ""));
            params.put("password", Common.settings.getString("profilePassword", ""));
            Common.log(postURL);
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post(postURL, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // Only an exact "success" keeps the user. Any other result value is
                        // handled as a ban and wipes the stored account.
                        if (response.getString("result").equals("success")) {

                            // User OK

                            // Update user informations
                            Common.editor.putString("profileUsername", response.getJSONObject("content").getString("username"));
                            // All fields are written through the shared editor and committed
                            // together by the apply below. A missing key throws into the catch, so
                            // the fields after it are skipped.
                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));

                            int gender = response.getJSONObject("content").getInt("gender");
                            // Gender 0 maps to Male and any other number to Female; the stored
                            // value is the localized text, not the code.
                            if (gender == 0) {
                                Common.editor.putString("profileGender", Common.getString("Male"));
                            } else {
                                Common.editor.putString("profileGender", Common.getString("Female"));
                            }

                            int languageId = response.getJSONObject("content").getInt("language_id");
                            // Ids 1 to 18 map to a language name passed through Common.getString;
                            // any other id leaves the stored language as it was.
                            switch (languageId) {

                                case 1:
                                    Common.editor.putString("profileLanguage", Common.getString("English"));
                                    break;

                                case 2:
                                    Common.editor.putString("profileLanguage", Common.getString("Español"));
                                    break;

                                case 3:
                                    Common.editor.putString("profileLanguage", Common.getString("Deutsch"));
                                    break;

                                case 4:
                                    Common.editor.putString("profileLanguage", Common.getString("Français"));
                                    break;

                                case 5:
                                    Common.editor.putString("profileLanguage", Common.getString("Português"));
                                    break;

                                case 6:
                                    Common.editor.putString("profileLanguage", Common.getString("汉语"));
                                    break;

                                case 7:
                                    Common.editor.putString("profileLanguage", Common.getString("Türkçe"));
                                    break;

                                case 8:
                                    Common.editor.putString("profileLanguage", Common.getString("Italiano"));
                                    break;

                                case 9:
                                    Common.editor.putString("profileLanguage", Common.getString("Norsk"));
                                    break;

                                case 10:
                                    Common.editor.putString("profileLanguage", Common.getString("Svenska"));
                                    break;

                                case 11:
                                    Common.editor.putString("profileLanguage", Common.getString("Русский"));
                                    break;

                                case 12:
                                    Common.editor.putString("profileLanguage", Common.getString("Nederlands"));
                                    break;

                                case 13:
                                    Common.editor.putString("profileLanguage", Common.getString("Dansk"));
                                    break;

                                case 14:
                                    Common.editor.putString("profileLanguage", Common.getString("Suomi"));
                                    break;

                                case 15:
                                    Common.editor.putString("profileLanguage", Common.getString("Polski"));
                                    break;

                                case 16:
                                    Common.editor.putString("profileLanguage", Common.getString("ภาษาไทย"));
                                    break;

                                case 17:
                                    Common.editor.putString("profileLanguage", Common.getString("日本語"));
                                    break;

                                case 18:
                                    Common.editor.putString("profileLanguage", Common.getString("조선말"));
                                    break;

                                default:
                                    break;
                            }
                            Common.editor.putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email"));
                            Common.editor.putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password"));

                            // Stored for other screens; nothing in this class reads it.
                            Common.editor.putString("apprtcURL", response.getJSONObject("content").getString("apprtc"));

                            Common.editor.apply();

                            // Avatar handling: an empty avatar leaves the file and the stored URL
                            // untouched. Otherwise the image is downloaded when no local file
                            // exists, or, when the URL differs from the stored profileImage, the
                            // old file is deleted first and the new image downloaded. An unchanged
                            // URL with an existing file skips the download.
                            String resultImage = response.getJSONObject("content").getString("avatar");
                            if (!response.getJSONObject("content").getString("avatar").isEmpty()) {
                                File profileImageFile = new File(Common.profileFilePath);
                                if (!profileImageFile.exists()) {
                                    Common.imageDownload(Common.context, resultImage, Common.profileFilePath);
                                } else if (!resultImage.equals(Common.settings.getString("profileImage", ""))) {
                                    if (profileImageFile.exists()) {
                                        profileImageFile.delete();
                                    }
                                    Common.imageDownload(Common.context, resultImage, Common.profileFilePath);
                                }
                                // The new URL is stored after the download starts, so the next
                                // check compares against it.
                                Common.editor.putString("profileImage", response.getJSONObject("content").getString("avatar"));
                                Common.editor.putString("profileImageThumb", response.getJSONObject("content").getString("avatar_thumb"));
                                Common.editor.apply();
                            }

                            // Update menu and button click
                            Common.log("Logged in");
                            // Refreshes menu visibility and rebinds the start button from the
                            // settings just written.
                            setLoggedInStatus();

                            // Sign in to Firebase
                            if (!Common.connectingToFirebase && !Common.connectedToFirebase) {
                                Common.firebaseSignIn();
                            }

                        } else {

                            // User KO

                            // Remove user data
                            Common.editor.remove("profileUserId");
                            // Both credential keys and the profile fields are removed, logged_in
                            // becomes false and is_banned true. The else branch of doCheckLogin
                            // reads is_banned on later resumes, so the ban screen comes back
                            // without any server call.
                            Common.editor.remove("profileUsername");
                            Common.editor.remove("profilePassword");
                            Common.editor.remove("profileGender");
                            Common.editor.remove("gender");
                            Common.editor.remove("profileLanguage");
                            Common.editor.remove("profilePaid");
                            Common.editor.remove("language");
                            Common.editor.putBoolean("logged_in", false);
                            Common.editor.putBoolean("is_banned", true);
                            Common.editor.apply();

                            // Open banned activity
                            Intent intent = new Intent(getBaseContext(), BannedActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so pressing back on the ban screen does
                            // not return here.
                            finish();

                        }

                    } catch (Exception e) {
                        // Parse errors and missing fields are only logged; the user stays logged
                        // in with whatever was already stored.
                        Common.log(postURL + " - ERROR: " + e.toString());
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);

                    // Network or HTTP failures leave the stored account data unchanged.
                    e.printStackTrace();
                }
            });
            // --------------------------------------------------------------------------------
            // webservice call end

        } else {

            // A stored ban flag alone, without a login, forces the same wipe and ban screen on
            // every resume.
            if (Common.settings.getBoolean("is_banned", false)) {

                // Remove user data
                Common.editor.remove("profileUserId");
                Common.editor.remove("profileUsername");
                Common.editor.remove("profilePassword");
                Common.editor.remove("profileGender");
                Common.editor.remove("gender");
                Common.editor.remove("profileLanguage");
                Common.editor.remove("profilePaid");
                Common.editor.remove("language");
                Common.editor.putBoolean("logged_in", false);
                Common.editor.putBoolean("is_banned", true);
                Common.editor.apply();

                // Open banned activity
                Intent intent = new Intent(getBaseContext(), BannedActivity.class);
                startActivity(intent);
                finish();

            }

        }
        // check login end

    } // doCheckLogin


    // Do random profiles check
    public void checkRandomProfiles() {

        // Display random profiles until disabled in text chat
        if (!Common.settings.getBoolean("random_enabled", false)) {

            // The server is asked only while the flag is false. Once set to true it is never
            // cleared in this class, so the request then stops.
            Common.log("Do check random profiles");

            // WEBSERVICE CALL
            // --------------------------------------------------------------------------------
            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "checkRandomProfiles.php";
            RequestParams params = new RequestParams();
            params.put("bundle_id", Common.bundleId);
            params.put("bundle_version", Common.bundleVersion);
            Common.log(postURL + " - PARAMS: " + params.toString());
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post(postURL, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        if (response.getString("result").equals("success")) {

                            // Only random_enabled equal to 1 changes anything. A value of 0, a
                            // failed result or a parse error keep the flag false, and the check
                            // repeats on the next resume.
                            if (response.getJSONObject("content").getInt("random_enabled") == 1) {

                                Common.editor.putBoolean("random_enabled", true);
                                Common.editor.apply();

                                Common.log("Random profiles enabled");

                            }

                        }

                    } catch (Exception e) {
                        Common.log("Error checking random profiles");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                }
            });
            // --------------------------------------------------------------------------------
            // webservice call end

        }

    } // checkRandomProfiles


    // Google Play Store connect and purchases verification
    public void connectToStore() {

        // Runs on the scheduler thread, not the main thread, so the blocking billing calls stay
        // off the UI; the network posts are handed to the main looper below.
        Common.log("connectToStore START");

        // Check subscriptions
        try {

            // Billing API version 3 with subscription type. A response of 0 is the billing OK
            // code; any other code skips the purchase check, but prices are still requested below.
            int response = Common.mService.isBillingSupported(3, mActivity.getPackageName(), "subs");
            if (response == 0) {

                try {

                    // Generate Google Play Store billing code
                    int randomInt = new Random().nextInt(100000);
                    // The generated code is stored in Common.billingCode for use elsewhere;
                    // nothing in this class reads it.
                    Common.billingCode = "b_pua_" + new Date().getTime() + "_" + randomInt;
                    int responseGet;
                    String continuationToken = "";
                    // The empty string starts the loop. The loop ends when the store returns no
                    // continuation token or a non-zero response code.
                    while (continuationToken != null) {

                        Bundle ownedItems = Common.mService.getPurchases(3, mActivity.getPackageName(), "subs", null);
                        Common.log("connectToStore ownedItems: " + ownedItems.toString());
                        responseGet = ownedItems.getInt("RESPONSE_CODE");
                        if (responseGet == 0) {

                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> ownedSkusData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> ownedSkusSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            Common.log("connectToStore ownedSkus: " + ownedSkus.toString());
                            Common.log("connectToStore ownedSkusData: " + ownedSkusData.toString());
                            Common.log("connectToStore ownedSkusSignatures: " + ownedSkusSignatures.toString());

                            // An empty owned list sets profilePaid to 0 locally. Owned items are
                            // instead sent to the server, which returns the paid value.
                            if (ownedSkus.size() == 0) {
                                Common.editor.putInt("profilePaid", 0);
                                Common.editor.apply();
                            }

                            // Each purchase data entry is a JSON string. An entry that fails to
                            // parse is skipped by the inner catch, and the remaining entries still
                            // go out.
                            for (int i = 0; i < ownedSkusData.size(); i++) {

                                try {

                                    JSONObject jsonObject = new JSONObject(ownedSkusData.get(i));
                                    final String sku = jsonObject.getString("productId");
                                    final String purchaseToken = jsonObject.getString("purchaseToken");

                                    // Posted to the main looper so the HTTP client is created on
                                    // the main thread, and its callbacks run there, rather than on
                                    // the scheduler thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // WEBSERVICE SEND PURCHASE
                                            // --------------------------------------------------------------------------------
                                            final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "purchaseAndroid.php";
                                            RequestParams params = new RequestParams();
                                            params.put("bundle_id", Common.bundleId);
                                            params.put("bundle_version", Common.bundleVersion);
                                            // The server receives the user's credentials together
                                            // with the product id and purchase token, and answers
                                            // with the paid state it works out.
                                            params.put("id", Common.settings.getString("profileUserId", ""));
                                            params.put("password", Common.settings.getString("profilePassword", ""));

                                            params.put("product_id", sku);
                                            params.put("receipt", purchaseToken);

                                            Common.log(postURL);
                                            AsyncHttpClient client = new AsyncHttpClient();
                                            client.setTimeout(10);
                                            client.post(postURL, params, new JsonHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                                    try {

                                                        if (response.getString("result").equals("success")) {

                                                            // CALL SUCCESS
                                                            Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                                            Common.editor.apply();
                                                            if (response.getJSONObject("content").getString("expired").equals("1")) {
                                                                // subscription expired
                                                                Common.log("connectToStore Verification EXPIRED");
                                                            } else {
                                                                // subscription active
                                                                Common.log("connectToStore Verification OK");
                                                            }

                                                        } else {

                                                            // CALL KO
                                                            Common.log("connectToStore Verification KO");

                                                        }

                                                    } catch (Exception e) {

                                                        Common.log("connectToStore Verification KO");
                                                        Common.log(postURL + " - ERROR: " + e.toString());
                                                    }

                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                                                    super.onFailure(statusCode, headers, e, errorResponse);

                                                    e.printStackTrace();
                                                }
                                            });
                                            // --------------------------------------------------------------------------------
                                            // WebService send purchase call end

                                        }
                                    });

                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }

                        } else {

                            continuationToken = null;

                        }

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            } else {
                Common.log("BILLING UNAVAILABLE: " + response);

            }

        } catch (Exception e) {

            Common.log("BILLING ERROR");
            e.printStackTrace();

        }
        // check subscriptions end

        // Load subscription prices
        ArrayList<String> skuList = new ArrayList<String>();
        // Prices are requested for three fixed SKUs taken from resources. The details come back as
        // a list and are matched to products by productId below.
        skuList.add(getResources().getString(R.string.product1_sku));
        skuList.add(getResources().getString(R.string.product2_sku));
        skuList.add(getResources().getString(R.string.product3_sku));

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {

            Bundle skuDetails = Common.mService.getSkuDetails(3, getPackageName(), "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {

                ArrayList<String> responseResultList = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String responseResult : responseResultList) {

                    JSONObject object = new JSONObject(responseResult);
                    final String productId = object.getString("productId");
                    final String price = object.getString("price");

                    final String currency = object.getString("price_currency_code");
                    // price_amount_micros is the price times one million, e.g. 9990000 for 9.99.
                    double mPriceDouble = Double.parseDouble(object.getString("price_amount_micros"));

                    // The formatter uses the device locale with the product's own currency code,
                    // so the symbol follows the store currency.
                    NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
                    Currency currencyPrice = Currency.getInstance(currency);
                    priceFormat.setCurrency(currencyPrice);
                    final NumberFormat displayPrice = priceFormat;

                    if (productId.equals(getResources().getString(R.string.product1_sku))) {

                        Common.product1_price = price;
                        // Daily price = micros / 1000000 / 30. For example, 9990000 gives 9.99 /
                        // 30 ≈ 0.333, formatted as currency. Product 2 is divided by 180 and
                        // product 3 by 365.
                        Common.product1_price_daily = displayPrice.format((double) (mPriceDouble / 1000000) / ((double) 30));
                        // Loading any one SKU marks the store ready and ends the retries, even if
                        // the other prices stay unset.
                        Common.storeIsReady = true;

                    } else if (productId.equals(getResources().getString(R.string.product2_sku))) {

                        Common.product2_price = price;
                        Common.product2_price_daily = displayPrice.format((double) (mPriceDouble / 1000000) / ((double) 180));
                        Common.storeIsReady = true;

                    } else if (productId.equals(getResources().getString(R.string.product3_sku))) {

                        Common.product3_price = price;
                        Common.product3_price_daily = displayPrice.format((double) (mPriceDouble / 1000000) / ((double) 365));
                        Common.storeIsReady = true;

                    }
                }

            }

        } catch (Exception e) {
            // A failure here leaves storeIsReady false, so the schedule tries again 10 s later.
            e.printStackTrace();
        }
        // purchase prices end

        Common.log("connectToStore END, Common.storeIsReady: " + Common.storeIsReady);

        // cancel(true) can interrupt the scheduler thread that is running this very task, which is
        // returning anyway.
        if (Common.storeIsReady == true) {
            synchronized (Common.class) {
                Common.future.cancel(true);
            }
        }

    } // connectToStore


    // Start users count label
    public void startUsersCount() {

        // This guard keeps a second resume from starting another update chain while one is active.
        if (!usersCountActive) {

            usersCountActive = true;
            updateUsersCount();
        }

    } // startUsersCount


    // Stop users count label
    public void stopUsersCount() {

        // Clearing the flag stops the chain at its next run, because updateUsersCount reposts
        // itself only while the flag is set.
        usersCountActive = false;
        // A pending update is dropped, so a quick resume does not run two chains
        usersCountHandler.removeCallbacksAndMessages(null);

    } // stopUsersCount


    // Update users count label
    public void updateUsersCount() {

        // operator ranges from 0 to 8, and values 5 to 8 make the step negative, so about 4 in 9
        // steps go down. value ranges from 0 to 14.
        int operator = (int) (Math.random() * 65535.0) % 9;
        int value = (int) (Math.random() * 65535.0) % 15;
        if (operator >= 5) {
            value = 0 - value;
        }

        // Keeps the target within about 300 to 900: a step that would cross a bound is replaced by
        // a fresh step in the other direction. For example, a target of 305 and a step of -10 give
        // 295, which is below 300, so the step becomes a new value from 0 to 14.
        if (Common.usersCountLabelNew + value < 300) {

            value = (int) (Math.random() * 65535.0) % 15;

        } else if (Common.usersCountLabelNew + value > 900) {

            // The negation applies after the modulo, giving a step from -14 to 0.
            value = 0 - (int) (Math.random() * 65535.0) % 15;

        }

        Common.usersCountLabelNew = Common.usersCountLabelNew + value;

        // The target changes every 5 s, and meanwhile the 50 ms ticker walks the shown number
        // toward it. For example, a +12 step shows as twelve one-unit ticks over about 0.6 s.
        int delay = 5000;
        if (usersCountActive) {

            // Posted through the main-thread handler, so stopUsersCount can remove it before it
            // runs.
            usersCountHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUsersCount();
                }
            }, delay);
        }

        Common.log((new Date().getTime() / 1000) + " updateUsersCount MainActivity");

    } // updateUsersCount


    // Update user count label with animation
    public void updateUsersCountDo() {

        // Runs every 50 ms on the scheduler thread and moves only one unit per tick, so large gaps
        // animate gradually; when the values are equal nothing changes.
        if (usersCountLabelCurrent < Common.usersCountLabelNew) {
            usersCountLabelCurrent++;
        } else if (usersCountLabelCurrent > Common.usersCountLabelNew) {
            usersCountLabelCurrent--;
        }

        // View text may only be changed on the main thread, so the update is posted there. The
        // field is read when the post runs, so the text can show a value one tick newer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Concatenating with an empty string turns the int into the label's text.
                usersCountLabel.setText(usersCountLabelCurrent + "");
            }
        });

    } // updateUsersCountDo


    // Update UI elements for logged / not logged user
    public void setLoggedInStatus() {

        // Runs the menu and button update on the main thread, whichever thread calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Login / Logout in menu
                if (Common.settings.getBoolean("logged_in", false)) {

                    // The first two menu items swap visibility by login state: item 0 shows only
                    // when logged out, item 1 only when logged in.
                    navigationView.getMenu().getItem(0).setVisible(false);
                    navigationView.getMenu().getItem(1).setVisible(true);

                } else {

                    navigationView.getMenu().getItem(0).setVisible(true);
                    navigationView.getMenu().getItem(1).setVisible(false);

                }

                // Match button
                startButton.setOnClickListener(new View.OnClickListener() {
                    // The listener is replaced on every call. It reads the login, paid and
                    // selection state at tap time, not at the time it was set.
                    @Override
                    public void onClick(View v) {

                        // Check login
                        if (Common.settings.getBoolean("logged_in", false)) {

                            // AdMob interstitial ad counter
                            int interstitialCount = Common.settings.getInt("interstitialCount", 0);
                            boolean adNotShown = true;
                            // Taps are counted only for unpaid users and only when the
                            // interstitial_enabled resource is non-zero; paid users go straight to
                            // matching.
                            if (Common.settings.getInt("profilePaid", 0) != 1 && getResources().getInteger(R.integer.interstitial_enabled) != 0) {

                                interstitialCount++;

                                // Two thresholds apply: admob_interstital_first_count until the
                                // first ad has been shown, then admob_interstital_count between
                                // later ads. For example, with a first count of 3, taps one and
                                // two only count, and tap three shows the ad, sets
                                // interstitialShown and resets the count to 0.
                                if (Common.settings.getBoolean("interstitialShown", false)) {

                                    // After first interstitial
                                    if (interstitialCount < getResources().getInteger(R.integer.admob_interstital_count)) {

                                        adNotShown = true;

                                    } else {

                                        interstitialCount = 0;
                                        // If the ad is not loaded, this tap resets the counter and
                                        // also goes on to matching. If it is loaded, the ad shows
                                        // and this tap starts no match.
                                        adNotShown = !mInterstitialAd.isLoaded();
                                        mInterstitialAd.show();
                                    }

                                } else {

                                    // Before first interstitial
                                    if (interstitialCount < getResources().getInteger(R.integer.admob_interstital_first_count)) {
                                        adNotShown = true;
                                    } else {

                                        Common.editor.putBoolean("interstitialShown", true);
                                        adNotShown = !mInterstitialAd.isLoaded();
                                        interstitialCount = 0;
                                        mInterstitialAd.show();
                                    }
                                }

                                // The counter is saved on every counted tap, so it survives
                                // restarts.
                                Common.editor.putInt("interstitialCount", interstitialCount);
                                Common.editor.apply();
                            }

                            if (adNotShown) {

                                if (typeSelected == 0) {

                                    // Text Chat
                                    fakeMatch = false;
                                    // Text chat: choosing a specific gender without paying marks
                                    // the match as fake, while everyone is free.
                                    if (genderSelected != 0 && Common.settings.getInt("profilePaid", 0) != 1) {
                                        fakeMatch = true;
                                    } else {
                                        fakeMatch = false;
                                    }

                                    // Check if random profiles are disabled in text chat
                                    if (Common.settings.getBoolean("random_enabled", false) || !fakeMatch) {

                                        // Reached for free choices, or for paid-only choices once
                                        // the server has enabled random profiles; otherwise the
                                        // premium screen opens.
                                        Intent intent = new Intent(getBaseContext(), MatchingTextActivity.class);
                                        intent.putExtra("typeSelected", typeSelected);
                                        intent.putExtra("genderSelected", genderSelected);
                                        intent.putExtra("fakeMatch", fakeMatch);
                                        startActivity(intent);

                                    } else {

                                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                        startActivity(intent);

                                    }

                                } else {

                                    // Video Chat
                                    fakeMatch = false;
                                    // Video is paid-only when the videochat_premium resource is 1
                                    // or any specific gender is chosen; a user with profilePaid 1
                                    // never gets fakeMatch.
                                    if ((getResources().getInteger(R.integer.videochat_premium) == 1 || genderSelected != 0) && Common.settings.getInt("profilePaid", 0) != 1) {
                                        fakeMatch = true;
                                    } else {
                                        fakeMatch = false;
                                    }

                                    // Check if random profiles are disabled
                                    if (Common.settings.getBoolean("random_enabled", false) || !fakeMatch) {

                                        // Video needs camera and microphone access, so permissions
                                        // are checked before the matching screen opens.
                                        checkVideo();

                                    } else {

                                        Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                        startActivity(intent);

                                    }

                                }

                            }

                        } else {

                            // Logged-out users are sent to login before any ad counting happens.
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);

                        }

                    }
                });
                // match button click end

            }
        });

    } // setLoggedInStatus


    // Request camera, microphone and storage permissions
    protected boolean shouldAskPermissions() {
        // Runtime permissions start at API 23, the first level above LOLLIPOP_MR1.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        // Only permissions not yet granted are requested; when all four are granted, no dialog
        // shows.
        List<String> permissions = new ArrayList<>();
        int permission1 = checkSelfPermission(Manifest.permission.CAMERA);
        int permission2 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int permission3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permission2 != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission3 != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permission4 != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity,
                    permissions.toArray(new String[permissions.size()]),
                    11110);
        }
    }


    // Intercept permission callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 11111 comes from checkVideo. The start-up request uses 11110 and gets no handling
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Video chat permissions request
        if (requestCode == 11111) {

            // The permission state is re-read rather than taken from grantResults, so all four
            // must be granted now, including any granted earlier.
            int permission1 = checkSelfPermission(Manifest.permission.CAMERA);
            int permission2 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int permission3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permission4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED && permission3 == PackageManager.PERMISSION_GRANTED && permission4 == PackageManager.PERMISSION_GRANTED) {

                // Continues the start-button flow that paused for the dialog, using the current
                // type, gender and fakeMatch.
                openVideoLiveChat();

            } else {

                // Any denied permission ends the attempt with an alert; the next tap asks again
                // for the permissions still missing.
                Common.showAlertOkOnly(mActivity,
                        Common.getString("Oops!"),
                        Common.getString("You need to enable video camera and microphone permissions to use this feature."),
                        null);
            }

        }

    } // onRequestPermissionsResult


    // Reload badge count in menu
    private BroadcastReceiver reloadBadgeCount = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so this receiver can touch views
        // directly.
        @Override
        public void onReceive(Context context, Intent intent) {

            int unreadMessages = 0;

            // The total is the sum of the per-key counts in Common.unreadMessagesHashMap; for
            // example, entries of 2 and 3 give a badge of 5.
            for (Map.Entry<Integer, Integer> current : Common.unreadMessagesHashMap.entrySet()) {

                int unread_count = current.getValue();

                unreadMessages += unread_count;
            }

            // A total of zero or less clears both texts and hides the badge.
            if (unreadMessages > 0) {

                menuMessagesTextView.setText(unreadMessages + "");

                mBadgeDrawerToggle.setBadgeText(unreadMessages + "");
                mBadgeDrawerToggle.setBadgeEnabled(true);

            } else {

                menuMessagesTextView.setText("");

                mBadgeDrawerToggle.setBadgeText("");
                mBadgeDrawerToggle.setBadgeEnabled(false);

            }

        }
    };


    /**
     * Sends the broadcast that the receiver above handles, so every badge refresh goes through
     * that one path.
     */
    private void reloadBadgeCount() {

        Intent intent = new Intent("reloadBadgeCount");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);

    } // reloadBadgeCount


    // Check Permissions
    private void checkVideo() {

        // Below API 23, permissions are granted at install, so the video screen opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            openVideoLiveChat();

        } else {

            List<String> permissions = new ArrayList<>();
            int permission1 = checkSelfPermission(Manifest.permission.CAMERA);
            int permission2 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int permission3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permission4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permission2 != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permission3 != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permission4 != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                // The request is asynchronous; the video screen opens from
                // onRequestPermissionsResult once all four permissions are granted.
                ActivityCompat.requestPermissions(mActivity,
                        permissions.toArray(new String[permissions.size()]),
                        11111);
            } else {

                openVideoLiveChat();

            }

        }

    }

    /**
     * Passes the current selection and fakeMatch as extras; the start button sets fakeMatch before
     * either path reaches this method.
     */
    private void openVideoLiveChat() {

        Intent intent = new Intent(getBaseContext(), MatchingVideoActivity.class);
        intent.putExtra("typeSelected", typeSelected);
        intent.putExtra("genderSelected", genderSelected);
        intent.putExtra("fakeMatch", fakeMatch);
        startActivity(intent);

    } // openVideoLiveChat


    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    } // onBackPressed

} // MainActivity
