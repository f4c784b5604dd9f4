/*
 * Shows the matched user's name and round avatar, read from a currentChat JSON string together
 * with the search type, gender and fake-match flag. On a fresh start these come from the intent,
 * and after recreation from the saved bundle. Start finishes this screen and opens either the
 * premium screen or the video call, using the chat id as the room id. Skip posts the conversation
 * closing without waiting for the answer, then reopens the matching screen with the same three
 * values, so the search continues with unchanged settings.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONObject;

/**
 * The video twin of MatchedTextActivity, opened by MatchingVideoActivity with the same extras.
 * Start opens the call in CallActivity (PremiumActivity on a fake match), Skip goes back to
 * MatchingVideoActivity.
 */
public class MatchedVideoActivity extends AppCompatActivity {

    private Activity mActivity;

    /**
     * These defaults remain whenever a value is missing or cannot be read.
     */
    private boolean fakeMatch = false;
    private String chatId;
    private String userId;
    /**
     * Starts empty, so the name label shows nothing when user.username cannot be read.
     */
    private String username = "";
    private int typeSelected=0, genderSelected=0;
    private JSONObject currentChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matchedvideo);

        String currentChatSTR = "";

        // A fresh start reads the intent extras. A recreation reads only the bundle written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras, the empty string fails to parse below, so no name or picture is
            // shown.
            if(extras == null) {
                currentChatSTR = "";
                typeSelected = 0;
                genderSelected = 0;
                fakeMatch = false;
            } else {
                currentChatSTR = extras.getString("currentChat");
                typeSelected = extras.getInt("typeSelected");
                genderSelected = extras.getInt("genderSelected");
                fakeMatch = extras.getBoolean("fakeMatch");
            }
        } else {
            try {
                // Each value is restored in its own try, so one bad entry does not block the
                // others. A missing int or boolean makes the unboxing cast throw, and the field
                // keeps its default.
                currentChatSTR = (String) savedInstanceState.getSerializable("currentChat");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                typeSelected = (int) savedInstanceState.getSerializable("typeSelected");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                genderSelected = (int) savedInstanceState.getSerializable("genderSelected");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                fakeMatch = (boolean) savedInstanceState.getSerializable("fakeMatch");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A fake match (built by MatchingVideoActivity) holds only user.username and
        // user.local_thumb, an asset Uri ("file:///android_asset/woman/007.jpg"). A server match
        // holds chat.id, user.id and user.avatar_thumb, shown in its place.
        String localThumb = "";

        try {
            // The fields are read in order inside one try, so the first failure skips the rest.
            // For a fake match, username and localThumb are already set when the missing user.id
            // throws, so userId and chatId stay null.
            currentChat = new JSONObject(currentChatSTR);
            username = currentChat.getJSONObject("user").getString("username");
            // When neither thumbnail key exists, the result is empty and no picture is loaded.
            localThumb = currentChat.getJSONObject("user").optString("local_thumb", currentChat.getJSONObject("user").optString("avatar_thumb", ""));
            userId = currentChat.getJSONObject("user").getString("id");
            chatId = currentChat.getJSONObject("chat").getString("id");
        }
        catch (Exception e) {
        }

        mActivity = this;

        // The Skip handler reads Common.settings, bundleId and bundleVersion, which this
        // constructor sets.
        new Common(this,this);

        TextView matchedUsernameTextView = findViewById(R.id.matchedvideo_username);
        ImageView matchedAvatarImageView = findViewById(R.id.matchedvideo_avatar);

        Button startButton = findViewById(R.id.matchedvideo_start_button);
        Button skipButton = findViewById(R.id.matchedvideo_skip_button);

        TextView foundMatchTextView = findViewById(R.id.foundmatch_textview);
        TextView youHaveBeenMatchedTextView = findViewById(R.id.youhavebeenmatchedwith_textview);

        matchedUsernameTextView.setText(username);

        // Picasso rejects an empty path, so a match without a thumbnail leaves the image view as
        // it is.
        if (!localThumb.isEmpty()) {
            Picasso.with(mActivity)
                    .load(localThumb)
                    .transform(new CircleTransform())
                    .into(matchedAvatarImageView);
        }

        foundMatchTextView.setText(Common.getString("FOUND A MATCH"));
        youHaveBeenMatchedTextView.setText(Common.getString("You have been matched with"));
        startButton.setText(Common.getString("Start conversation"));
        skipButton.setText(Common.getString("Skip conversation"));

        startButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // finish only marks this activity to close. The code after it still runs and
                // starts the next screen.
                finish();

                if (fakeMatch) {
                    Intent premiumActivityIntent = new Intent(getBaseContext(), PremiumActivity.class);
                    startActivity(premiumActivityIntent);
                }
                else {
                    // The chat id is the room id: CallActivity rings the peer on video/<chatId>.
                    Intent callActivityIntent = new Intent(getBaseContext(), CallActivity.class);
                    // The extras use CallActivity's package-prefixed keys. This path always sets
                    // both the live-chat flag and the video flag to true.
                    callActivityIntent.putExtra("org.bradarex.apprtc.ISLIVECHAT", true);
                    callActivityIntent.putExtra("org.bradarex.apprtc.CURRENTCHAT", currentChat.toString());
                    callActivityIntent.putExtra("org.bradarex.apprtc.USERID", userId);
                    callActivityIntent.putExtra("org.bradarex.apprtc.USERNAME", username);
                    callActivityIntent.putExtra("org.bradarex.apprtc.ROOMID", chatId);
                    callActivityIntent.putExtra("org.bradarex.apprtc.VIDEO_CALL", true);
                    startActivity(callActivityIntent);
                }
            }
        });

        skipButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "setConversationClosed.php";

                RequestParams postParams = new RequestParams();
                postParams.put("bundle_id", Common.bundleId);
                postParams.put("bundle_version", Common.bundleVersion);
                postParams.put("id", Common.settings.getString("profileUserId", ""));
                postParams.put("password", Common.settings.getString("profilePassword", ""));
                // chatId is read from chat.id and is null when currentChat lacked it.
                postParams.put("chat_id", chatId);

                // The parameters contain the password, so only the URL is logged
                Common.log(postURL);

                AsyncHttpClient mClient = new AsyncHttpClient();
                mClient.setTimeout(10);
                // The request is asynchronous and its outcome is only logged. The screen change
                // below does not wait for it.
                mClient.post(postURL, postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getString("result").equals("success")) {
                                Common.log("Conversation closed");
                            }
                            else {
                                Common.log("Conversation not closed");
                            }
                        }
                        catch (Exception e) {
                            Common.log("Conversation not closed");
                            Common.log(postURL + " - ERROR: " + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                        super.onFailure(statusCode, headers, e, response);

                        // A failure is only printed, and the user is not told.
                        e.printStackTrace();
                    }
                });

                finish();

                Intent matchingVideoActivityIntent = new Intent(getBaseContext(), MatchingVideoActivity.class);
                // Sending the same values back makes the new search use the choices that led to
                // this match.
                matchingVideoActivityIntent.putExtra("typeSelected", typeSelected);
                matchingVideoActivityIntent.putExtra("genderSelected", genderSelected);
                matchingVideoActivityIntent.putExtra("fakeMatch", fakeMatch);
                startActivity(matchingVideoActivityIntent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // String.valueOf turns a null currentChat into the text "null". That text fails to parse
        // as a JSON object on restore, so the name and picture defaults stay.
        outState.putSerializable("currentChat", String.valueOf(currentChat));
        // Stored as boxed Serializable values, so onCreate reads them back with getSerializable
        // and a cast.
        outState.putSerializable("typeSelected", typeSelected);
        outState.putSerializable("genderSelected", genderSelected);
        outState.putSerializable("fakeMatch", fakeMatch);
    }
}
