/*
 * Shows a waiting screen while a chat partner is found, then opens MatchedVideoActivity with the
 * chat it got. onCreate reads the type, gender and fakeMatch choices from the launching intent or
 * from saved state and builds the runnables. onResume starts the matching loop and the avatar
 * animation, and onPause, onStop and onDestroy halt them. Without fakeMatch, the loop posts to the
 * server about once a second with one request at a time, and each reply schedules the next tick
 * until a chat arrives, an error occurs or the attempt count passes 30. With fakeMatch, one
 * delayed runnable builds a chat object locally from the name lists and the latest avatar
 * thumbnail.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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

public class MatchingVideoActivity extends AppCompatActivity{


    /**
     * Same object as this, kept so anonymous handlers can pass the activity as a Context to Toast
     * and Picasso.
     */
    private Activity mActivity;
    private Toolbar mToolbar;

    private ImageView avatarImageView;
    private ImageView circlePulseImageView;
    private ImageView circleSolidImageView;
    private Runnable avatarAnimationRunnable;
    /**
     * Checked only at the start of each animation cycle, so clearing it lets the current cycle
     * finish and stops the next one.
     */
    private boolean avatarAnimationActive = true;

    private NavigationView navigationView;
    private TextView unreadPin;
    private ImageView backgroundAnimated;
    private int backgroundAnimatedVectorX;
    private int backgroundAnimatedVectorY;
    private TextView genderTextView;
    private ImageView genderImageView;

    /**
     * Single main-looper handler used for every matching tick; onStop removes the two outer
     * runnables from it.
     */
    private Handler startConversationTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable startConversationTimerRunnable;
    private Runnable fakeTimerRunnable;

    /**
     * Handle of the 50 ms users-count task on Common.scheduler; onDestroy cancels it.
     */
    private Future<?> updateUsersCountTimer;

    /**
     * Ticks run since the loop last started; reset to 0 in startStartConversationTimer, and once
     * it passes 30 the search is abandoned.
     */
    private int conversationStartCount = 0;
    /**
     * Gate for the matching loop: startConversationTimerLoop schedules nothing while it is false,
     * and a success reply that arrives after it was cleared opens no chat.
     */
    private boolean startConversationTimerActive;
    /**
     * True from the moment a start request is sent until its reply handler runs, so a tick never
     * sends a second request while one is in flight.
     */
    private boolean startConversationTimerPendingRequest = false;

    private boolean fakeMatch = false;
    /**
     * Set just before the delayed finish on the give-up and error paths; a failure reported after
     * that shows no further toast.
     */
    private boolean activityIsFinishing = false;
    /**
     * Replaced in onCreate by a random delay of 2000 to 6999 ms, so this starting value is never
     * used for posting.
     */
    private int fakeWaitMs = 10000;
    /**
     * Filled from the raw name resources in onCreate; either list stays empty if its resource
     * cannot be read.
     */
    private ArrayList<String> fakeManArrayList = new ArrayList<String>();
    private ArrayList<String> fakeWomanArrayList = new ArrayList<String>();

    private int typeSelected;
    private int genderSelected;

    private boolean usersCountActive;
    /**
     * Shown count, stepped one unit per 50 ms toward Common.usersCountLabelNew by
     * updateUsersCountDo.
     */
    private int usersCountLabelCurrent;

    /**
     * Asset URL of the thumbnail picked by the latest animation cycle; the fakeMatch path copies
     * it into the chat it builds, and it is still empty if no cycle has run.
     */
    private String localThumbString = "";

    /**
     * Wires views and builds the runnables; only the users-count task is scheduled here, while
     * onResume starts the loop and the animation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matchingvideo);

        // A fresh launch reads the choices from the intent; a recreated activity reads them from
        // the Bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                this.typeSelected = 0;
                this.genderSelected = 0;
                this.fakeMatch = false;
            }
            else {
                // getInt and getBoolean return 0 and false for a missing key, so a partial intent
                // falls back to the same defaults as no extras.
                this.typeSelected = extras.getInt("typeSelected");
                this.genderSelected = extras.getInt("genderSelected");
                this.fakeMatch = extras.getBoolean("fakeMatch");
            }

        }
        else {

            // onSaveInstanceState stores these keys. Unboxing throws if one is absent, since
            // getSerializable then returns null. The exception is caught and the field keeps its
            // default (0 or false).
            try {
                this.typeSelected = (int) savedInstanceState.getSerializable("typeSelected");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.genderSelected = (int) savedInstanceState.getSerializable("genderSelected");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.fakeMatch = (boolean) savedInstanceState.getSerializable("fakeMatch");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        this.mToolbar = (Toolbar) findViewById(R.id.navigation_action);
        this.navigationView = (NavigationView) findViewById(R.id.navigation_view);

        this.genderTextView = (TextView) this.findViewById(R.id.gender_textview);
        this.genderImageView = (ImageView) this.findViewById(R.id.gender_imageview);

        this.avatarImageView = (ImageView) this.findViewById(R.id.avatar_imageview);
        this.circleSolidImageView = (ImageView) this.findViewById(R.id.avatar_circlesolid);
        this.circlePulseImageView = (ImageView) this.findViewById(R.id.avatar_circlepulse);

        TextView searchingforamatch_textview = (TextView) this.findViewById(R.id.searchingforamatch_textview);
        TextView pleasewait_textview = (TextView) this.findViewById(R.id.pleasewait_textview);
        TextView selectedgender_textview = (TextView) this.findViewById(R.id.selectedgender_textview);

        this.mActivity = this;

        // Constructed with this activity before the Common.getString calls below; the instance is
        // not stored.
        new Common(this,this);

        searchingforamatch_textview.setText(Common.getString("Searching for a match"));
        pleasewait_textview.setText(Common.getString("Please wait a few seconds until we find the right match to fit your filter settings"));
        selectedgender_textview.setText(Common.getString("Gender"));
        genderTextView.setText(Common.getString("Everyone"));

        Random generator = new Random();
        // nextInt(5000) yields 0 to 4999, so the fakeMatch delay lies between 2000 and 6999 ms,
        // e.g. 3120 + 2000 = 5120 ms.
        fakeWaitMs = generator.nextInt(5000) + 2000;

        //Toolbar - Top
        this.setSupportActionBar(this.mToolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Gender codes: 0 is everyone, 1 man, 2 woman; any other value keeps the layout's own
        // images and the Everyone label set above.
        if (genderSelected == 0) {
            this.avatarImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_everyone));
            this.genderImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_everyone));
            this.genderTextView.setText(Common.getString("Everyone"));
        }
        else if (genderSelected == 1) {
            this.avatarImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_man));
            this.genderImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_man));
            this.genderTextView.setText(Common.getString("Man"));
        }
        else if (genderSelected == 2) {
            this.avatarImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_woman));
            this.genderImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.gender_woman));
            this.genderTextView.setText(Common.getString("Woman"));
        }

        // Starting the shown count at the current target means the stepping begins with no
        // catch-up.
        usersCountLabelCurrent = Common.usersCountLabelNew;
        usersCountActive = false;

        startConversationTimerActive = false;

        // Runs on Common.scheduler rather than through a main-looper Handler, every 50 ms starting
        // at once.
        Runnable updateUsersCountRunnable= new Runnable() {
            @Override
            public void run() {
                updateUsersCountDo();
            }};

        updateUsersCountTimer = Common.scheduler.scheduleAtFixedRate
                (updateUsersCountRunnable, 0, 50, TimeUnit.MILLISECONDS);

        // One matching tick. It re-posts its body to the same handler, so the body runs on a later
        // main-thread turn, and it never reschedules itself: the next tick comes only from a reply
        // handler calling startConversationTimerLoop.
        startConversationTimerRunnable = new Runnable() {
            public void run() {

                startConversationTimerHandler.post(new Runnable() {
                    public void run() {

                        Common.log("startConversationTimerRunnable LOOP");

                        // Trace: ticks with counts 0 through 30 each send a request and then
                        // increment, so the tick that sees 31 is the first to give up, after at
                        // most 31 requests.
                        if (conversationStartCount > 30) {

                            if (!startConversationTimerPendingRequest) {

                                Common.log("conversationStartCount > 5");

                                // Clearing the flag first makes any later
                                // startConversationTimerLoop call schedule nothing.
                                stopStartConversationTimer();

                                // Notifies the server with the same credentials; neither callback
                                // inspects the reply.
                                String url = getResources().getString(R.string.kBaseUrlWeb) + "deleteConversation.php";

                                RequestParams params = new RequestParams();
                                params.put("bundle_id", Common.bundleId);
                                params.put("bundle_version", Common.bundleVersion);

                                params.put("id", Common.settings.getString("profileUserId", ""));
                                params.put("password", Common.settings.getString("profilePassword", ""));

                                Common.log(url);

                                final AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);

                                client.post(url, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                                          JSONObject response) {

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, e, errorResponse);

                                    }
                                });

                                Toast toast = Toast.makeText(mActivity, Common.getString("We weren't able to find the right match for you. Please retry."), Toast.LENGTH_LONG);
                                toast.show();

                                // Waits 3000 ms so the toast is seen before the screen closes.
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        activityIsFinishing = true;
                                        finish();
                                    }
                                }, 3000);

                            }

                        } else {

                            Common.log("conversationStartCount <= 30");
                            Common.log("startConversationTimerPendingRequest: " + startConversationTimerPendingRequest);

                            // A tick that finds a request still pending sends nothing but still
                            // counts toward the limit below.
                            if (!startConversationTimerPendingRequest) {

                                startConversationTimerPendingRequest = true;

                                String url;
                                // Type 0 uses one endpoint and every other type the video
                                // endpoint; both receive the same parameters.
                                if (typeSelected == 0) {
                                    url = getResources().getString(R.string.kBaseUrlWeb) + "startConversationNew.php";
                                } else {
                                    url = getResources().getString(R.string.kBaseUrlWeb) + "startConversationVideo.php";
                                }

                                RequestParams params = new RequestParams();
                                params.put("bundle_id", Common.bundleId);
                                params.put("bundle_version", Common.bundleVersion);

                                params.put("id", Common.settings.getString("profileUserId", ""));
                                params.put("password", Common.settings.getString("profilePassword", ""));

                                params.put("gender", genderSelected + "");
                                // Sends the current attempt number, starting at 0, with each
                                // request.
                                params.put("conversationStartCount", conversationStartCount + "");

                                Common.log(url);

                                final AsyncHttpClient client = new AsyncHttpClient();
                                client.setTimeout(10);

                                client.post(url, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                        try {

                                            // Cleared before the result is parsed, so even a reply
                                            // with no result key frees the next tick to send.
                                            startConversationTimerPendingRequest = false;

                                            if (response.getString("result").equals("success")) {

                                                Common.log("starting CHAT:" + response.getString("content"));

                                                // Left while the request was in flight: the chat is not opened
                                                if (!startConversationTimerActive) return;

                                                // Clearing the flag makes the
                                                // startConversationTimerLoop call after the try
                                                // block schedule nothing.
                                                stopStartConversationTimer();

                                                finish();

                                                // The server's content object is passed unchanged as
                                                // JSON text, along with the three choices read on
                                                // entry.
                                                JSONObject newJsonObject = response.getJSONObject("content");
                                                Intent intent = new Intent(getBaseContext(), MatchedVideoActivity.class);
                                                intent.putExtra("currentChat", newJsonObject.toString());
                                                intent.putExtra("typeSelected", typeSelected);
                                                intent.putExtra("genderSelected", genderSelected);
                                                intent.putExtra("fakeMatch", fakeMatch);

                                                startActivity(intent);

                                            } else if (response.getString("result").equals("nomatch")) {
                                                // no match yet: the loop below polls again

                                            } else {

                                                // Any result other than success or nomatch ends the
                                                // search with an error toast and a close after 3000
                                                // ms.
                                                Common.log("CHAT error");

                                                stopStartConversationTimer();

                                                Toast toast = Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG);
                                                toast.show();

                                                Handler mHandler = new Handler(Looper.getMainLooper());
                                                mHandler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        activityIsFinishing = true;
                                                        finish();
                                                    }
                                                }, 3000);

                                            }

                                        } catch (Exception e) {

                                            // Parsing errors, such as a missing result or content
                                            // key, are only logged; if the flag is still set, the
                                            // call below schedules another tick.
                                            e.printStackTrace();
                                            Common.log("Exception: " + e.toString());

                                        }

                                        // Posts the next tick 1000 ms later, but only while the
                                        // loop is active.
                                        startConversationTimerLoop();

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                                        Common.log("onFailure");

                                        // Once a delayed finish has been scheduled, a later
                                        // failure skips this block.
                                        if (!activityIsFinishing) {

                                            startConversationTimerPendingRequest = false;

                                            stopStartConversationTimer();

                                            Toast toast = Toast.makeText(mActivity, Common.getString("There has been an error during the operation, please retry."), Toast.LENGTH_LONG);
                                            toast.show();

                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    finish();
                                                }
                                            }, 3000);

                                        }

                                        startConversationTimerLoop();

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // A body that is not JSON, such as an error page
                                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                                    }
                                });

                            }

                            // Incremented on every tick that does not give up, whether or not a
                            // request was sent.
                            conversationStartCount++;
                            Common.log("conversationStartCount: " + conversationStartCount);

                        }

                    }

                });

            }}
        ;


        try {
            // Scanner splits on whitespace, so each whitespace-separated token becomes one name; a
            // name containing a space becomes two entries.
            Scanner s = new Scanner(getResources().openRawResource(R.raw.man));
            while(s.hasNext()){
                this.fakeManArrayList.add(s.next());
            }
            s.close();
        }
        catch (Exception e) {
            // A read failure leaves the list empty or partly filled; the fakeMatch path then falls
            // back to the name User.
            e.printStackTrace();
        }


        try {
            Scanner s = new Scanner(getResources().openRawResource(R.raw.woman));
            while(s.hasNext()){
                this.fakeWomanArrayList.add(s.next());
            }
            s.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs once, fakeWaitMs after the loop starts when fakeMatch is set, and in place of a
        // server reply builds a chat of the form {"user":{"username":...,"local_thumb":...}} and
        // opens the next screen with it.
        this.fakeTimerRunnable = new Runnable() {
            @Override
            public void run() {

                String possibleUserName = "User";

                try {

                    if (genderSelected == 1) {
                        possibleUserName = MatchingVideoActivity.this.fakeManArrayList.get(new Random().nextInt(MatchingVideoActivity.this.fakeManArrayList.size()));
                    }
                    else if (genderSelected == 2) {
                        possibleUserName = MatchingVideoActivity.this.fakeWomanArrayList.get(new Random().nextInt(MatchingVideoActivity.this.fakeWomanArrayList.size()));
                    }
                    else {

                        // nextInt(10) gives 0 to 9 and only 7, 8 and 9 exceed 6, so an Everyone
                        // search draws from the man list 3 times in 10 and from the woman list 7
                        // times in 10.
                        if (new Random().nextInt(10) > 6) {
                            possibleUserName = MatchingVideoActivity.this.fakeManArrayList.get(new Random().nextInt(MatchingVideoActivity.this.fakeManArrayList.size()));
                        }
                        else {
                            possibleUserName = MatchingVideoActivity.this.fakeWomanArrayList.get(new Random().nextInt(MatchingVideoActivity.this.fakeWomanArrayList.size()));
                        }

                    }
                }
                catch (Exception e) {
                    // An empty list makes nextInt(0) throw IllegalArgumentException, which lands
                    // here and leaves the name as User.
                    e.printStackTrace();
                }

                JSONObject userObject 	= new JSONObject();
                JSONObject chatObject	= new JSONObject();

                try {
                    userObject.put("username", possibleUserName);
                    // Takes the thumbnail picked by the latest animation cycle, or the empty
                    // string if none has run.
                    userObject.put("local_thumb", localThumbString);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    chatObject.put("user", userObject);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }


                Common.log("starting CHAT:" + chatObject);


                // Clears the loop flag before finishing, like the server success path.
                stopStartConversationTimer();

                finish();

                Intent intent = new Intent(getBaseContext(), MatchedVideoActivity.class);
                intent.putExtra("currentChat", chatObject.toString());
                intent.putExtra("typeSelected", typeSelected);
                intent.putExtra("genderSelected", genderSelected);
                intent.putExtra("fakeMatch", fakeMatch);

                startActivity(intent);

            }} ;




        this.avatarAnimationRunnable = new Runnable() {
            @Override
            public void run() {

                // A cycle reschedules itself only from the Picasso success callback below, so the
                // flag is read once per cycle and a failed image load ends the chain.
                if (avatarAnimationActive) {

                    Common.log("ANIMATION LOOP");

                    // Math.random() is below 1, so i runs from 1 to 320, and %03d pads it to three
                    // digits, e.g. 7 becomes 007.
                    int i = (int) (Math.random() * 320 + 1);
                    String thumbId = String.format("%03d", i);

                    String subDir = "";
                    // Everyone picks the woman folder when the draw is below 7 of 10, about 70% of
                    // cycles; gender 1 uses man and every other value woman.
                    if (genderSelected == 0) {
                        if (Math.random() * 10 < 7) {
                            subDir = "woman";
                        } else {
                            subDir = "man";
                        }
                    } else if (genderSelected == 1) {
                        subDir = "man";
                    } else {
                        subDir = "woman";
                    }

                    localThumbString = "file:///android_asset/" + subDir + "/" + thumbId + ".jpg";

                    AnimationSet animationSet = new AnimationSet(true);

                    // The avatar collapses horizontally to zero and vertically to 85% around its
                    // centre while fading to 40%, starting after 700 ms and lasting 250 ms.
                    ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.4f);
                    animationSet.addAnimation(scale);
                    animationSet.addAnimation(fade);
                    animationSet.setDuration(250);
                    animationSet.setStartOffset(700);
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The new picture is loaded only once the avatar is squeezed to zero
                            // width, so the swap happens while it is hidden.
                            Picasso.with(mActivity)
                                    .load(localThumbString)
                                    .transform(new CircleTransform())
                                    .into(avatarImageView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {

                                            AnimationSet animationSet2 = new AnimationSet(true);

                                            // Reverse of the first set: expands back to full size
                                            // and opacity with no delay.
                                            ScaleAnimation scale2 = new ScaleAnimation(0.0f, 1.0f, 0.85f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                            AlphaAnimation fade2 = new AlphaAnimation(0.4f, 1.0f);
                                            animationSet2.addAnimation(scale2);
                                            animationSet2.addAnimation(fade2);

                                            animationSet2.setDuration(250);
                                            animationSet2.setStartOffset(0);

                                            avatarImageView.startAnimation(animationSet2);


                                            Handler handler2 = new Handler(Looper.getMainLooper());
                                            // The next cycle is posted 700 ms after the load and
                                            // its shrink waits a further 700 ms, so each picture
                                            // is fully shown from 250 ms to 1400 ms after loading.
                                            handler2.postDelayed(avatarAnimationRunnable, 700);

                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    avatarImageView.startAnimation(animationSet);

                    AnimationSet animationSet2 = new AnimationSet(true);

                    // The solid circle follows the avatar's timing but shrinks evenly to 85%
                    // rather than to zero width, then grows back when its set ends.
                    ScaleAnimation scale2 = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation fade2 = new AlphaAnimation(1.0f, 0.4f);
                    animationSet2.addAnimation(scale2);
                    animationSet2.addAnimation(fade2);
                    animationSet2.setDuration(250);
                    animationSet2.setStartOffset(700);
                    animationSet2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            AnimationSet animationSet3 = new AnimationSet(true);

                            ScaleAnimation scale3 = new ScaleAnimation(0.85f, 1.0f, 0.85f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            AlphaAnimation fade3 = new AlphaAnimation(0.4f, 1.0f);
                            animationSet3.addAnimation(scale3);
                            animationSet3.addAnimation(fade3);

                            animationSet3.setDuration(250);
                            animationSet3.setStartOffset(0);

                            circleSolidImageView.startAnimation(animationSet3);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    circleSolidImageView.startAnimation(animationSet2);



                    AnimationSet animationSet4 = new AnimationSet(true);

                    // The pulse ring grows from nothing to twice its size while fading out,
                    // starting 800 ms into the cycle and lasting 900 ms.
                    ScaleAnimation scale4 = new ScaleAnimation(0.0f, 2.0f, 0.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation fade4 = new AlphaAnimation(1.0f, 0.0f);
                    animationSet4.addAnimation(scale4);
                    animationSet4.addAnimation(fade4);

                    animationSet4.setDuration(900);
                    animationSet4.setStartOffset(800);

                    circlePulseImageView.startAnimation(animationSet4);

                }

            }

        };

    }



    @Override
    protected void onResume() {

        super.onResume();

        // Does nothing if the loop is already active; after onStop it restarts with the attempt
        // count reset to 0.
        this.startStartConversationTimer();

        avatarAnimationActive = true;
        Handler handler = new Handler(Looper.getMainLooper());
        // Starts a new animation chain; onPause only clears the flag, so the old chain ends at its
        // next cycle.
        handler.post(avatarAnimationRunnable);

    }


    @Override
    protected void onPause() {

        super.onPause();

        // The matching loop keeps running while paused; only onStop halts it.
        avatarAnimationActive = false;

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, including the up arrow enabled in onCreate, closes the screen.
        this.finish();

        return super.onOptionsItemSelected(item);
    }




    /**
     * Moves the shown count one step per call toward the latest value, so a jump from 100 to 110
     * takes ten calls, 500 ms at the 50 ms rate. The runnable it posts has an empty body.
     */
    public void updateUsersCountDo() {

        if (usersCountLabelCurrent < Common.usersCountLabelNew) {
            usersCountLabelCurrent++;
        }
        else if (usersCountLabelCurrent > Common.usersCountLabelNew) {
            usersCountLabelCurrent--;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        mainHandler.post(myRunnable);

    }




    /**
     * The active check stops a second resume from starting a second chain of ticks or resetting
     * the count mid-search.
     */
    public  void  startStartConversationTimer() {

        if (!startConversationTimerActive) {
            conversationStartCount = 0;
            startConversationTimerActive = true;
            startConversationTimerLoop();
        }

    }




    /**
     * Posts one delayed runnable per call: the fakeMatch builder after fakeWaitMs, or the next
     * server tick after 1000 ms.
     */
    public void startConversationTimerLoop() {

        if (startConversationTimerActive) {

            if (this.fakeMatch) {
                startConversationTimerHandler.postDelayed(this.fakeTimerRunnable, this.fakeWaitMs);
            }
            else {
                startConversationTimerHandler.postDelayed(this.startConversationTimerRunnable, 1000);
            }

        }

    }




    /**
     * Only clears the flag, which stops further scheduling; removing runnables already posted is
     * left to onStop.
     */
    public void stopStartConversationTimer() {

        startConversationTimerActive = false;

    }





    /**
     * The boxed values written here are cast back in onCreate when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("typeSelected", typeSelected);
        outState.putSerializable("genderSelected", genderSelected);
        outState.putSerializable("fakeMatch", fakeMatch);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) stops future runs but lets a run already in progress finish.
        updateUsersCountTimer.cancel(false);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Clearing the flag first means a reply arriving after this schedules nothing; the
        // removals then drop any pending outer tick or fakeMatch runnable.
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
