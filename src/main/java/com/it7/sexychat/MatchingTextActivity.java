/*
 * Shows a waiting screen while the app looks for a chat partner for the chosen type and gender,
 * then opens MatchedTextActivity with the chat as a JSON string. The settings come from the
 * launching intent's extras or from saved state. A scheduled task moves the displayed online-user
 * count one step at a time toward Common.usersCountLabelNew. From onResume a loop on a main-thread
 * handler either sends a match request to the server about once a second up to a cap, or, in fake
 * mode, builds a local chat entry after a random delay. The active flag, the pending-request flag
 * and the counter are shared by the loop, the HTTP callbacks and onStop, which stops the loop and
 * removes queued runnables.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MatchingTextActivity extends AppCompatActivity{

    private Toolbar mToolbar;
    private NavigationView navigationView;
    private TextView usersCountLabel;
    /**
     * Handle for the repeating count task, kept so onDestroy can cancel it.
     */
    private Future<?> updateUsersCountTimer;
    private boolean usersCountActive;
    /**
     * Value shown in the label. Each tick moves it by one toward Common.usersCountLabelNew, so it
     * never jumps straight to the new value.
     */
    private int usersCountLabelCurrent;
    private Activity mActivity;
    /**
     * Handler on the main looper. Both loop runnables are posted here, so onStop can remove them
     * from this one handler.
     */
    private Handler startConversationTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable startConversationTimerRunnable;
    private Runnable fakeTimerRunnable;
    /**
     * Number of loop ticks since the last start. startStartConversationTimer resets it to zero,
     * and once it is above 30 the search gives up.
     */
    private int conversationStartCount = 0;
    /**
     * True while a match request is in flight. A tick that sees it set sends nothing, so at most
     * one match request is outstanding at a time.
     */
    private boolean startConversationTimerPendingRequest = false;
    /**
     * Gate for the loop: startConversationTimerLoop posts the next tick only while this is true.
     * It is cleared on a match, an error, the give-up path and onStop.
     */
    private boolean startConversationTimerActive;
    /**
     * Chooses between polling the server and running fakeTimerRunnable once after fakeWaitMs.
     */
    private boolean fakeMatch = false;
    /**
     * 0 selects startConversationNew.php; any other value selects startConversationVideo.php.
     */
    private int typeSelected;
    /**
     * 0, 1 and 2 map to the Everyone, Man and Woman label and image. The value is also sent to the
     * server as "gender" and picks the name list in fake mode.
     */
    private int genderSelected;
    /**
     * Set just before a delayed finish. onFailure checks it, so a late failure does not show a
     * second error toast.
     */
    private boolean activityIsFinishing = false;
    /**
     * Overwritten in onCreate with a random value from 2000 to 6999 ms.
     */
    private int fakeWaitMs = 10000;

    /**
     * Names read as whitespace-separated tokens from the raw man and woman resources in onCreate.
     */
    private ArrayList<String> fakeManArrayList = new ArrayList<String>();
    private ArrayList<String> fakeWomanArrayList = new ArrayList<String>();

    private TextView genderTextView;
    private ImageView genderImageView;

    private TextView unreadPin;
    private ImageView backgroundAnimated;
    private int backgroundAnimatedVectorX;
    private int backgroundAnimatedVectorY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matchingtext);

        TextView onlineusers_textview;
        TextView searchingforamatch_textview;
        TextView pleasewait_textview;
        TextView selectedgender_textview;

        // A fresh start reads the extras. With no extras bundle at all, the type and gender fall
        // back to 0 and fake mode to off. Bundle.getInt and getBoolean also return 0 and false for
        // absent keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            // onSaveInstanceState stores all three keys.
            typeSelected = (int) savedInstanceState.getSerializable("typeSelected");
            genderSelected = (int) savedInstanceState.getSerializable("genderSelected");
            fakeMatch = (boolean) savedInstanceState.getSerializable("fakeMatch");
        }

        mToolbar = findViewById(R.id.navigation_action);
        navigationView = findViewById(R.id.navigation_view);

        usersCountLabel = (TextView) findViewById(R.id.usersCountLabel);

        genderTextView = (TextView) findViewById(R.id.gender_textview);
        genderImageView = (ImageView) findViewById(R.id.gender_imageview);
        onlineusers_textview = (TextView) findViewById(R.id.onlineusers_textview);
        searchingforamatch_textview = (TextView) findViewById(R.id.searchingforamatch_textview);
        pleasewait_textview = (TextView) findViewById(R.id.pleasewait_textview);
        selectedgender_textview = (TextView) findViewById(R.id.selectedgender_textview);

        mActivity = this;
        // Common is constructed here, before its static helpers are used below.
        new Common(mActivity, this);

        onlineusers_textview.setText(Common.getString("Online users"));
        searchingforamatch_textview.setText(Common.getString("Searching for a match"));
        pleasewait_textview.setText(Common.getString("Please wait a few seconds until we find the right match to fit your filter settings"));
        selectedgender_textview.setText(Common.getString("Gender"));
        genderTextView.setText(Common.getString("Everyone"));

        Random rand = new Random();
        // nextInt(5000) yields 0 to 4999, so the wait is 2000 to 6999 ms. For example, 3000 gives
        // a 5000 ms wait.
        fakeWaitMs = rand.nextInt(5000) + 2000;

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any other gender value keeps the "Everyone" text set above and loads no image.
        if (genderSelected == 0) {
            Picasso.with(MatchingTextActivity.this).load(R.drawable.gender_everyone).fit().centerCrop().into(genderImageView);
            genderTextView.setText(Common.getString("Everyone"));
        }
        else if (genderSelected == 1) {
            Picasso.with(MatchingTextActivity.this).load(R.drawable.gender_man).fit().centerCrop().into(genderImageView);
            genderTextView.setText(Common.getString("Man"));
        }
        else if (genderSelected == 2) {
            Picasso.with(MatchingTextActivity.this).load(R.drawable.gender_woman).fit().centerCrop().into(genderImageView);
            genderTextView.setText(Common.getString("Woman"));
        }

        // Starts from the current shared value, so the label does not count up from zero on entry.
        usersCountLabelCurrent = Common.usersCountLabelNew;
        usersCountActive = false;
        startConversationTimerActive = false;

        Runnable updateUsersCountRunnable = new Runnable() {
            @Override
            public void run() {
                updateUsersCountDo();

            }
        };
        // Runs on Common.scheduler's thread, with no initial delay, every 50 ms. So the count
        // moves up to 20 steps a second: going from 100 to 120 takes about one second.
        updateUsersCountTimer = Common.scheduler.scheduleAtFixedRate(updateUsersCountRunnable, 0, 50, TimeUnit.MILLISECONDS);

        // Prepare timer that polls the server for a conversation match
        startConversationTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // The real work is posted onto the main looper. It does not post the next tick
                // itself; only the HTTP callbacks re-enter the loop through
                // startConversationTimerLoop.
                startConversationTimerHandler.post(new Runnable() {
                    public void run() {
                        Common.log("startConversationTimerRunnable LOOP");
                        // The give-up path waits until no request is pending. Stopping the loop
                        // first means the later callback's startConversationTimerLoop call posts
                        // nothing.
                        if (conversationStartCount > 30) {
                            if (!startConversationTimerPendingRequest) {
                                Common.log("conversationStartCount > 5");
                                stopStartConversationTimer();

                                // The deleteConversation.php response is ignored on both success
                                // and failure. The toast and the delayed finish run right away,
                                // whatever the outcome.
                                String url = getResources().getString(R.string.kBaseUrlWeb) + "deleteConversation.php";


                                RequestParams params = new RequestParams();
                                params.put("bundle_id", Common.bundleId);
                                params.put("bundle_version", Common.bundleVersion);

                                params.put("id", Common.settings.getString("profileUserId", ""));
                                params.put("password", Common.settings.getString("profilePassword", ""));

                                // The parameters contain the password, so only the URL is logged
                                Common.log(url);

                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);
                                client.post(url, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                    }
                                });

                                Toast.makeText(mActivity, Common.getString("We weren't able to find the right match for you. Please retry."), Toast.LENGTH_LONG).show();

                                // finish runs 3000 ms after the toast. The flag is set inside the
                                // delayed runnable, right before finish.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityIsFinishing = true;
                                        finish();
                                    }
                                }, 3000L);
                            }
                        }
                        else {
                            Common.log("conversationStartCount <= 30");
                            Common.log("startConversationTimerPendingRequest: " + startConversationTimerPendingRequest);

                            if (!startConversationTimerPendingRequest) {
                                // Set before posting, so any tick that runs before the response
                                // sends nothing.
                                startConversationTimerPendingRequest = true;

                                String url;
                                if (typeSelected == 0) url = getResources().getString(R.string.kBaseUrlWeb) + "startConversationNew.php";
                                else url = getResources().getString(R.string.kBaseUrlWeb) + "startConversationVideo.php";

                                RequestParams params = new RequestParams();
                                params.put("bundle_id", Common.bundleId);
                                params.put("bundle_version", Common.bundleVersion);

                                params.put("id", Common.settings.getString("profileUserId", ""));
                                params.put("password", Common.settings.getString("profilePassword", ""));

                                // Both values go out as strings. The counter tells the server
                                // which attempt this is, "0" on the first one.
                                params.put("gender", "" + genderSelected);
                                params.put("conversationStartCount", "" + conversationStartCount);

                                // The parameters contain the password, so only the URL is logged
                                Common.log(url);

                                AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);
                                client.post(url, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                                        try {
                                            // Cleared first, so the flag is reset even if reading
                                            // the JSON below throws.
                                            startConversationTimerPendingRequest = false;

                                            // There are three outcomes. "success" opens the chat,
                                            // "nomatch" falls through so the loop goes on, and any
                                            // other result stops with an error. A missing "result"
                                            // key throws, which the catch below logs, and the loop
                                            // still continues.
                                            if (jsonObject.getString("result").equals("success")) {
                                                Common.log("starting CHAT:" + jsonObject.getString("content"));

                                                // Left while the request was in flight: the chat is not opened
                                                if (!startConversationTimerActive) return;

                                                // Stopping first makes the
                                                // startConversationTimerLoop call after the try a
                                                // no-op.
                                                stopStartConversationTimer();

                                                // finish is called before startActivity. The new
                                                // screen is still launched, because finish only asks
                                                // for this activity to close.
                                                finish();

                                                JSONObject chatResponse = jsonObject.getJSONObject("content");

                                                Intent matchedTextActivityIntent = new Intent(getBaseContext(), MatchedTextActivity.class);

                                                // The chat goes across as a string, together with
                                                // the same three settings this screen received.
                                                matchedTextActivityIntent.putExtra("currentChat", chatResponse.toString());

                                                matchedTextActivityIntent.putExtra("typeSelected", typeSelected);
                                                matchedTextActivityIntent.putExtra("genderSelected", genderSelected);
                                                matchedTextActivityIntent.putExtra("fakeMatch", fakeMatch);


                                                startActivity(matchedTextActivityIntent);
                                            } else if (!jsonObject.getString("result").equals("nomatch")) {
                                                Common.log("CHAT error");
                                                stopStartConversationTimer();

                                                Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();

                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activityIsFinishing = true;
                                                        finish();
                                                    }
                                                }, 3000L);

                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Common.log("Exception: " + e.toString());
                                        }

                                        // Schedules the next tick one second later, but only while
                                        // the loop is active. After a match or an error it posts
                                        // nothing.
                                        startConversationTimerLoop();

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                                        Common.log("onFailure");

                                        // Once the give-up or error path has set
                                        // activityIsFinishing, a late failure skips the toast and
                                        // the stop. The delayed finish here does not set the flag.
                                        if (!activityIsFinishing) {

                                            startConversationTimerPendingRequest = false;

                                            stopStartConversationTimer();

                                            Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG).show();

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            }, 3000L);

                                        }

                                        // If the failure was handled above, the loop is already
                                        // stopped and this posts nothing. Otherwise the paths that
                                        // set activityIsFinishing have already stopped it.
                                        startConversationTimerLoop();

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // A body that is not JSON, such as an error page
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }
                                });
                            }

                            // Counts every tick, including those that sent nothing because a
                            // request was pending.
                            conversationStartCount ++;
                            Common.log("conversationStartCount: " + conversationStartCount);

                        }
                    }
                });

            }
        };


        // Get fake user arrays
        try {
            // Scanner splits on whitespace, so each word becomes one entry. If reading fails, the
            // exception is caught and the list may stay empty.
            Scanner s = new Scanner(getResources().openRawResource(R.raw.man));
            while (s.hasNext()) {
                fakeManArrayList.add(s.next());
            }
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Scanner s = new Scanner(getResources().openRawResource(R.raw.woman));
            while (s.hasNext()) {
                fakeWomanArrayList.add(s.next());
            }
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }



        // Runs once after fakeWaitMs, in place of polling. It builds {"user":{"username":name}}
        // and opens MatchedTextActivity with the same extras as a server match.
        fakeTimerRunnable = new Runnable() {
            @Override
            public void run() {

                // Kept if the chosen list is empty. nextInt(0) throws IllegalArgumentException,
                // which the catch logs.
                String selectedUsername = "User";
                // Get Random Username
                try {
                    Random rand = new Random();
                    if (genderSelected == 1) {
                        // MAN
                        selectedUsername = fakeManArrayList.get(rand.nextInt(fakeManArrayList.size()));
                    }
                    else if (genderSelected == 2) {
                        // WOMAN
                        selectedUsername = fakeWomanArrayList.get(rand.nextInt(fakeWomanArrayList.size()));
                    }
                    else {
                        // EVERYONE
                        if (rand.nextInt(10) > 6) selectedUsername = fakeManArrayList.get(rand.nextInt(fakeManArrayList.size()));
                        else selectedUsername = fakeWomanArrayList.get(rand.nextInt(fakeWomanArrayList.size()));
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }

                JSONObject userObject = new JSONObject();
                JSONObject chatResponse = new JSONObject();

                try {
                    userObject.put("username", selectedUsername);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    chatResponse.put("user", userObject);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Common.log("starting CHAT:" + chatResponse);

                // Marks the loop inactive, so startConversationTimerLoop posts nothing more before
                // the activity closes.
                stopStartConversationTimer();

                finish();

                Intent matchedTextActivityIntent = new Intent(getBaseContext(), MatchedTextActivity.class);

                matchedTextActivityIntent.putExtra("currentChat", chatResponse.toString());

                matchedTextActivityIntent.putExtra("typeSelected", typeSelected);
                matchedTextActivityIntent.putExtra("genderSelected", genderSelected);
                matchedTextActivityIntent.putExtra("fakeMatch", fakeMatch);


                startActivity(matchedTextActivityIntent);

            }
        };


    }

// ----------------------------------------------------------------------------------------
// onResume
// ----------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop only when it is not already active. Because onStop clears the flag,
        // coming back after a stop resets the counter and begins a new search.
        startStartConversationTimer();
    }

// ----------------------------------------------------------------------------------------
// onPause
// ----------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    }

// ----------------------------------------------------------------------------------------
// onOptionsItemSelected
// ----------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }



// ----------------------------------------------------------------------------------------
//  Update stuff
// ----------------------------------------------------------------------------------------

    public void updateUsersCountDo() {
        // LIVE USERS
        if (usersCountLabelCurrent < Common.usersCountLabelNew) {
            usersCountLabelCurrent ++;
        }
        else if (usersCountLabelCurrent > Common.usersCountLabelNew) {
            usersCountLabelCurrent --;
        }
        // Update UI
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                usersCountLabel.setText("" + usersCountLabelCurrent);
            }
        });
    }

// ----------------------------------------------------------------------------------------
//  START_CONVERSATION_TIMER
// ----------------------------------------------------------------------------------------

    public void startStartConversationTimer() {
        // This guard keeps repeated onResume calls from starting a second loop in parallel.
        if (!startConversationTimerActive) {
            conversationStartCount = 0; //reset
            startConversationTimerActive = true;
            startConversationTimerLoop();
        }
    }

    public void startConversationTimerLoop() {
        if (startConversationTimerActive) {
            if (fakeMatch) {
                // Fake mode posts fakeTimerRunnable once, and that runnable never reposts itself.
                startConversationTimerHandler.postDelayed(fakeTimerRunnable, fakeWaitMs);
            }
            else {
                startConversationTimerHandler.postDelayed(startConversationTimerRunnable, 1000);
            }
        }
    }

    public void stopStartConversationTimer() {
        // Only clears the flag. Runnables already queued are not removed here, so they still run
        // unless onStop removes them.
        startConversationTimerActive = false;
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The values are stored as boxed Serializables, and onCreate casts them back to int and
        // boolean.
        outState.putSerializable("typeSelected", typeSelected);
        outState.putSerializable("genderSelected", genderSelected);
        outState.putSerializable("fakeMatch", fakeMatch);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) lets a running update finish but stops all later ones.
        updateUsersCountTimer.cancel(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping here makes the callbacks of any request in flight schedule nothing. The
        // removals below drop ticks that are already queued.
        startConversationTimerActive = false;

        try {
            startConversationTimerHandler.removeCallbacks(fakeTimerRunnable);
        }
        catch (Exception e) {
        }

        try {
            startConversationTimerHandler.removeCallbacks(startConversationTimerRunnable);
        }
        catch (Exception e) {
        }


    }


}
