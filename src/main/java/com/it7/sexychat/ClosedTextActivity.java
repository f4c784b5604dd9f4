/*
 * Shown after a conversation ends. It takes the chat as a JSON string and a closedByYou flag from
 * the intent extras, or from saved state on re-creation, then shows the other user's name and the
 * message that matches who closed the conversation. "Find new conversation" only finishes. "Start
 * permanent chat" checks the stored profilePaid flag: unpaid users go to PremiumActivity, and paid
 * users post to startChat.php. On success the chat is marked with is_chat "1" and reopened in
 * ChatTextActivity; a "notpaid" result leads to PremiumActivity, and any other outcome shows an
 * error alert. onSaveInstanceState writes both values under the keys onCreate reads.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClosedTextActivity extends AppCompatActivity {

    private TextView youClosedConversationTextView, userClosedConversationTextView;
    private TextView usernameTextView;
    private Button startPermanentChatButton, findNewConversationButton;

    /**
     * Parsed chat, with a "user" object holding id and username and a "chat" object holding id;
     * the three fields below are copied out of it.
     */
    private JSONObject currentChat;
    private String currentChatUsername = "";
    private String currentChatId;
    private String currentChatFriendId = "";

    /**
     * Boxed so it can pass through putSerializable and getSerializable in the saved-state bundle.
     */
    private Boolean closedByYou;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closedtext);

        findNewConversationButton = (Button) findViewById(R.id.findnewconversation_button);
        startPermanentChatButton = (Button) findViewById(R.id.startpermanentchat_button);
        usernameTextView = (TextView) findViewById(R.id.username);
        youClosedConversationTextView = (TextView) findViewById(R.id.youclosedconversation_textview);
        userClosedConversationTextView = (TextView) findViewById(R.id.userclosedconversation_textview);

        mActivity = this;

        new Common(ClosedTextActivity.this, this);

        youClosedConversationTextView.setText(Common.getString("You have closed the conversation with"));
        userClosedConversationTextView.setText(Common.getString("has closed the conversation with you"));

        findNewConversationButton.setText(Common.getString("Find new conversation"));
        startPermanentChatButton.setText(Common.getString("Start permanent chat"));

        String currentChatString = "";
        // A fresh start reads the intent extras, and a re-creation reads the bundle written by
        // onSaveInstanceState; missing extras leave an empty chat string and closedByYou false.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                currentChatString = "";
                closedByYou = false;
            } else {
                currentChatString = extras.getString("currentChat");
                closedByYou = extras.getBoolean("closedByYou");
            }
        } else {
            currentChatString = (String) savedInstanceState.getSerializable("currentChat");
            closedByYou = (Boolean) savedInstanceState.getSerializable("closedByYou");
        }

        // An empty or malformed string throws here. The exception is logged, and any field not yet
        // read keeps its default: username and friend id stay "", the chat id stays null.
        try {
            currentChat = new JSONObject( currentChatString );
            Common.log(currentChat.toString());
            currentChatUsername = currentChat.getJSONObject("user").getString("username");
            currentChatId = currentChat.getJSONObject("chat").getString("id");
            currentChatFriendId = currentChat.getJSONObject("user").getString("id");

        } catch (Exception ex) {
            Common.log( ex.toString() );
        }

        usernameTextView.setText(currentChatUsername);

        // Unboxed here; every path above assigns it. INVISIBLE keeps the hidden line's space, so
        // the layout does not shift between the two cases.
        if (closedByYou) {
            userClosedConversationTextView.setVisibility(View.INVISIBLE);
            youClosedConversationTextView.setVisibility(View.VISIBLE);
        } else {
            userClosedConversationTextView.setVisibility(View.VISIBLE);
            youClosedConversationTextView.setVisibility(View.INVISIBLE);
        }

        findNewConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
            }
        });

        startPermanentChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a stored value of exactly 1 counts as paid; any other value, including the
                // default 0 when nothing is stored, goes to PremiumActivity without a request.
                if (Common.settings.getInt("profilePaid", 0) == 1) {
                    Common.showProgressDialog(mActivity);

                    String url = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";

                    // The request carries the app's bundle id and version, the stored user id and
                    // password, and the chat and friend ids taken from the parsed chat.
                    RequestParams params = new RequestParams();
                    params.put("bundle_id", Common.bundleId);
                    params.put("bundle_version", Common.bundleVersion);
                    params.put("id", Common.settings.getString("profileUserId", ""));
                    params.put("password", Common.settings.getString("profilePassword", ""));
                    params.put("chat_id", currentChatId);
                    params.put("friend_id", currentChatFriendId);

                    Common.log(url);

                    AsyncHttpClient client = new AsyncHttpClient();

                    client.setTimeout(10);

                    client.post(url, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Common.hideProgressDialog();
                            try {
                                // getString throws when "result" is missing, which lands in the
                                // catch below.
                                if (response.getString("result").equals("success")) {
                                    Common.log("Conversation became a chat");

                                    // The in-memory chat is updated with is_chat set to the string
                                    // "1", so the next screen receives it as a permanent chat.
                                    JSONObject currentChatInfo = currentChat.getJSONObject("chat");
                                    currentChatInfo .put("is_chat", "1");

                                    currentChat.put("chat", currentChatInfo);

                                    // finish only marks this screen to close, so the intent below
                                    // still starts, and Back will not return here.
                                    finish();
                                    Intent i = new Intent(getBaseContext(), ChatTextActivity.class);
                                    i.putExtra("currentChat", currentChat.toString());
                                    i.putExtra("isLiveChat", false);
                                    startActivity(i);

                                } else if (response.getString("result").equals("notpaid")) {

                                    finish();
                                    Intent i = new Intent(getBaseContext(), PremiumActivity.class);
                                    startActivity(i);

                                } else {
                                    // The Continue button has an empty listener, so tapping it
                                    // just dismisses the alert and the user stays on this screen
                                    // to retry.
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setTitle(Common.getString("Oops!"));
                                    alertDialog.setMessage(Common.getString("There has been an error during the operation, please retry."));
                                    alertDialog.setIcon(R.mipmap.ic_launcher);

                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } catch (Exception ex) {
                                // A response without a "result" string ends up here: logged, then
                                // the same error as an unknown result.
                                ex.printStackTrace();
                                Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // This overload handles failures whose body parsed as JSON, and the
                            // other bodies through the two below. It clears the dialog and shows
                            // the same alert as an unknown result.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Common.hideProgressDialog();

                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(Common.getString("Oops!"));
                            alertDialog.setMessage(Common.getString("There has been an error during the operation, please retry."));
                            alertDialog.setIcon(R.mipmap.ic_launcher);

                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // JSON that is not an object
                            onFailure(statusCode, headers, (Throwable) null, (JSONObject) null);
                        }
                    });

                } else {
                    finish();
                    Intent i = new Intent(getBaseContext(), PremiumActivity.class);
                    startActivity(i);
                }

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // String.valueOf writes the chat's JSON text, which onCreate parses back. If parsing had
        // failed and currentChat is null, it writes "null", which fails to parse again and leaves
        // the same defaults.
        outState.putSerializable("currentChat", String.valueOf(currentChat));
        outState.putSerializable("closedByYou", closedByYou);
    }
}
