/*
 * Runs one conversation screen on the Firebase Realtime Database. It parses the chat JSON from the
 * starting intent or saved state, lists the chat's messages, and sends text and uploaded pictures
 * as pushed message items. It also mirrors typing, unread badges and incoming video calls, and for
 * live chats a remote close flag. Database references and their listeners sit in static fields of
 * Common, so each listener is removed before a new one is attached; the typing, closed and video
 * listeners are detached in onPause and attached again in onResume. Sending, picture upload and
 * video calls depend on the login flag, profilePaid, the chat's is_chat value and the
 * needs_premium_to_write resource, and fall back to the login or premium screens when those checks
 * fail.
 */
package com.it7.sexychat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatTextActivity extends AppCompatActivity {

    /**
     * Same object as this, kept so anonymous listeners and Runnables can pass the activity to
     * dialogs and Common helpers without naming the outer class.
     */
    private Activity mActivity;

    private ListView messagesListView;
    private TextView usernameTextView;
    private TextView typingTextView;

    private EditText messageEditText;
    private ChatTextAdapter mAdapter;

    private ImageButton reportButton;
    private ImageButton videoButton;
    private ImageButton sendMessageButton;
    private ImageButton sendImageButton;

    private LinearLayout typingLayout;
    private LinearLayout disconnectedLayout;

    private RelativeLayout stopLayout;
    private Button stopButton;

    private RelativeLayout incomingvideoLayout;
    private Button incomingvideoButton;


    private JSONArray dataSource = new JSONArray();

    private AdView adView;
    private InterstitialAd mInterstitialAd;

    /**
     * Comes from the intent extra or the saved state. Live chats show the stop bar, skip messages
     * stored before entry, listen for the close flag and report closing to the server.
     */
    private boolean isLiveChat = false;
    /**
     * Set to true only in live chats, by stopConversation or by the close listener. In any other
     * chat it stays false, so the isClosed == false tests in the send paths always pass there.
     */
    private boolean isClosed = false;
    /**
     * Not written by onSaveInstanceState, so a recreated activity starts with false and clears the
     * close flag again on its first resume.
     */
    private boolean closedFlagCleared = false;
    /**
     * True while the video node names this user. It lets an unpaid user open the call and decides
     * whether removeVideocallPopup slides the popup out or hides it at once.
     */
    private boolean videoChatIncoming = false;

    /**
     * Parsed chat object holding a "user" object (id, username) and a "chat" object (id, is_chat).
     * When a paid user starts a chat, is_chat is changed to "1" inside this object.
     */
    private JSONObject currentChat;
    private String chatId = "";

    private String currentChatUserId = "";
    private String currentChatUsername = "";

    /**
     * Time string of the last message appended to the list. It starts empty, so the first message
     * always gets must_show_date true.
     */
    private String previous_time = "";


    /*
     ********** CALLBACKS ***************
     */
    private BroadcastReceiver restoreTyping = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Asks the server to delete this user's whole typing node if the connection drops,
            // then rewrites this chat's entry from the current input. Runs on every restoreTyping
            // broadcast, including the one sent from onResume.
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).onDisconnect().removeValue();
            checkTyping();
        }
    };

    private BroadcastReceiver removeTyping = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Deletes only this chat's entry under this user's typing node; entries kept for other
            // chats are left in place.
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).removeValue();
        }
    };

    private BroadcastReceiver chatConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the reconnecting banner. This receiver is registered only between onResume and
            // onPause, so the banner changes only while the screen is in front.
            disconnectedLayout.setVisibility(View.GONE);
        }
    };

    private BroadcastReceiver chatDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the reconnecting banner; like chatConnected, it reacts only while the screen
            // is resumed.
            disconnectedLayout.setVisibility(View.VISIBLE);
        }
    };



    /*
     ********** LIFE CYCLE ***************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chattext);
        mActivity = this;
        // The new Common object is not kept; from here on the code reads only static Common
        // members such as settings, context and the database references.
        new Common(this, this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(Common.adRequestInterstitial);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After each close, a new request is built and loaded, so the next show() in
                // onResume has a fresh ad.
                Common.adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        String currentChatString = "";

        // Get the chat or the live chat from intent, savedInstance or bundle
        if (savedInstanceState == null) {
            // First launch: the chat JSON and the live flag come from the extras. With no extras
            // the string stays empty, and parsing below fails and is only logged.
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                currentChatString = "";
                isLiveChat = false;
            } else {
                currentChatString = extras.getString("currentChat");
                // Bundle.getBoolean returns false when the extra is absent, so a missing flag
                // opens a non-live chat.
                isLiveChat = extras.getBoolean("isLiveChat");
            }
        } else {
            try {
                // Restored instance: the values come from onSaveInstanceState. A failed cast is
                // printed and leaves the empty default.
                currentChatString = (String) savedInstanceState.getSerializable("currentChat");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            try {
                // If the key is missing, unboxing the null Boolean throws; the exception is caught
                // and isLiveChat stays false.
                isLiveChat = (Boolean) savedInstanceState.getSerializable("isLiveChat");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            // Fields are read in the order username, chat id, user id. If parsing or any lookup
            // throws, the later fields keep their empty defaults and the error is only logged.
            currentChat = new JSONObject(currentChatString);
            Common.log(currentChat.toString());
            currentChatUsername = currentChat.getJSONObject("user").getString("username");
            chatId = currentChat.getJSONObject("chat").getString("id");
            currentChatUserId = currentChat.getJSONObject("user").getString("id");
        } catch(Exception ex) {
            Common.log(ex.toString());
        }

        usernameTextView = (TextView) findViewById(R.id.username);
        messagesListView = (ListView) findViewById(R.id.listview_messages);
        videoButton = (ImageButton) findViewById(R.id.button_video);
        reportButton = (ImageButton) findViewById(R.id.button_report);
        stopLayout = (RelativeLayout) findViewById(R.id.layout_stop);
        stopButton = (Button) findViewById(R.id.button_stop);
        sendMessageButton = (ImageButton) findViewById(R.id.button_send_message);
        sendImageButton = (ImageButton) findViewById(R.id.button_send_image);
        typingTextView = (TextView) findViewById(R.id.typing_textview);
        typingLayout = (LinearLayout) findViewById(R.id.typing_layout);
        disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected_layout);
        messageEditText = (EditText) findViewById(R.id.edittext_message);
        adView = (AdView) findViewById(R.id.adView);
        incomingvideoLayout = (RelativeLayout) findViewById(R.id.layout_incomingvideo);
        incomingvideoButton = (Button) findViewById(R.id.button_incomingvideo);
        TextView disconnectedTextView = (TextView) findViewById(R.id.disconnected_textview);

        // Video Chat Variable
        this.videoChatIncoming = false;


        // Text
        stopButton.setText(Common.getString("Stop conversation"));
        incomingvideoButton.setText(Common.getString("is calling you.\\nTap to join the videochat now."));
        messageEditText.setHint(Common.getString("Write your message"));
        usernameTextView.setText(currentChatUsername);
        disconnectedTextView.setText(Common.getString("Reconnecting to chat"));
        typingTextView.setText(Common.getString("is typing"));

        videoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openVideoChat();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0 to 3 of this list are report kinds, and position 4 is blocking; the
                // click handler below switches on that index.
                final CharSequence[] items = {Common.getString("Report spam"), Common.getString("Report explicit images"), Common.getString("Report explicit messages"), Common.getString("Report fake profile"), Common.getString("Block user")};

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(Common.getString("Report user profile"));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Indices 0 to 3 are passed unchanged as the report type. Index 4 asks for
                        // confirmation before blocking.
                        switch (item) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                sendReportWithType(item);
                                break;
                            case 4:
                                // Dialog clicks already arrive on the UI thread, so runOnUiThread
                                // runs this Runnable at once.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                        alertDialog.setTitle(Common.getString("Block user"));
                                        alertDialog.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
                                        alertDialog.setIcon(R.drawable.cell_block);
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Common.getString("Cancel"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Confirm and block"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Common.doBlockUser gets the peer's id and a
                                                    // callback. The callback shows a success dialog
                                                    // whose Continue button finishes this screen.
                                                    Common.doBlockUser(mActivity, currentChatUserId, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                                                alertDialog.setTitle(Common.getString("Success!"));
                                                                alertDialog.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));
                                                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        finish();
                                                                    }
                                                                });
                                                                alertDialog.show();
                                                            } catch (Exception e) {
                                                                Common.log("ERROR: " + e.toString());
                                                            }
                                                        }

                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        alertDialog.show();

                                    }
                                });
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopConversation();
            }
        });

        incomingvideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openVideoChat();
            }
        });
        // Overwrites the text set above, putting the peer's username before the call prompt.
        incomingvideoButton.setText(currentChatUsername + " " + Common.getString("is calling you.\nTap to join the videochat now."));

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text is trimmed first, so whitespace-only input sends nothing.
                String message = messageEditText.getText().toString().trim();
                if (message.length() > 0) {
                    sendMessage(message);
                }
            }
        });


        sendImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A user who is not logged in gets a dialog offering the login screen; choosing it
                // finishes this chat.
                if (Common.settings.getBoolean("logged_in", false) == false) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(Common.getString("Oops!"));
                            alertDialog.setMessage(Common.getString("You have to be registered and logged in to continue.\nDo you want to register now?"));
                            alertDialog.setIcon(R.mipmap.ic_launcher);
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Common.getString("Not now"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Sign up or Login"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(getBaseContext(), LoginActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                    return;
                }
                try {
                    // Only runs when the chat is not closed or is already a full chat (is_chat
                    // "1"). A closed live chat that was never upgraded ignores the tap.
                    if (isClosed == false || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {
                        // The picker is offered when the conversation is live, already a chat, or
                        // the user is paid, and not when an unpaid user meets
                        // needs_premium_to_write "1". Example: an unpaid user in a live chat gets
                        // the picker when the resource is "0", and the premium screen when it is
                        // "1".
                        if ((isLiveChat || currentChat.getJSONObject("chat").getString("is_chat").equals("1") || Common.settings.getInt("profilePaid", 0) == 1) && !((Common.settings.getInt("profilePaid", 0) != 1) && ((String) getResources().getString(R.string.needs_premium_to_write)).equals("1"))) {
                            // Menu item ids 1 and 2 are matched in the click listener below: 1
                            // opens the camera, 2 opens the album chooser.
                            PopupMenu popup = new PopupMenu(Common.context, sendImageButton);
                            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, Common.getString("Take picture from Camera"));
                            popup.getMenu().add(Menu.NONE, 2, Menu.NONE, Common.getString("Select photo from Album"));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1:
                                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // Before Android N the camera gets a plain file Uri.
                                            // From N on, file Uris handed to another app are
                                            // refused, so a FileProvider content Uri with
                                            // authority packageName + ".provider" is used for the
                                            // same file.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Common.tmpFilePath)));
                                            } else {
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                                                        getApplicationContext().getPackageName() + ".provider", new File(Common.tmpFilePath)));
                                            }
                                            // The camera writes the photo to Common.tmpFilePath,
                                            // and onActivityResult reads it from that path when
                                            // the request code matches.
                                            startActivityForResult(cameraIntent, Common.PICK_IMAGE_FROM_CAMERA);
                                            return true;
                                        case 2:
                                            try {
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                // The chooser result carries a content Uri in its
                                                // data, which onActivityResult loads as a bitmap.
                                                startActivityForResult(Intent.createChooser(intent, Common.getString("Upload avatar")), Common.PICK_IMAGE_FROM_ALBUM);
                                            } catch (Exception e) {
                                            }
                                            return true;
                                        default:
                                            return true;
                                    }
                                }
                            });
                            popup.show();
                            return;
                        }
                        // Reached only when the picker conditions above fail: opens the premium
                        // screen and finishes this chat.
                        Intent i = new Intent(getBaseContext(), PremiumActivity.class);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        messageEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit swaps the send icon and then rewrites the typing flag, so emptying the
                // field, including by setText(""), also deletes the typing entry.
                if (s.toString().length() > 0)
                    showSendMessage(true);
                else
                    showSendMessage(false);
                checkTyping();
            }
        });

        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL also covers the Enter key of a hardware keyboard. Returning true
                // consumes every editor action, even ones that send nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    String message = messageEditText.getText().toString().trim();
                    if (message.length() > 0) {
                        sendMessage(message);
                    }
                }
                return true;
            }
        });


        //messagesListView
        mAdapter = new ChatTextAdapter(mActivity, new ArrayList<ChatTextItem>());
        // Automatic notify is turned off. Each message listener adds to itemsArrayList directly
        // and then calls notifyDataSetChanged itself.
        mAdapter.setNotifyOnChange(false);
        mAdapter.itemsArrayList.clear();
        messagesListView.setAdapter(mAdapter);

        messagesListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard when a touch on the list ends. Returning false leaves
                // scrolling and item clicks to the ListView.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (mActivity.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                return false;
            }
        });

        // The stop bar only appears in live chats, where stopping also tells the server the chat
        // is closed.
        if (isLiveChat) {
            stopLayout.setVisibility(View.VISIBLE);
        } else {
            stopLayout.setVisibility(View.GONE);
        }

        // The typing listener shows this line whenever the peer's typing node has a child named
        // after this chat id.
        typingTextView.setText(currentChatUsername + " " + Common.getString("is typing"));
        typingLayout.setVisibility(View.GONE);

        disconnectedLayout.setVisibility(View.GONE);

        try {
            // References point at chats/<chatId>/messages, closed/<chatId>, video/<chatId>,
            // badges/<own id> and badges/<peer id>. Any exception while building one is swallowed,
            // and the static field keeps its previous value.
            Common.firebaseChatMessagesRef = FirebaseDatabase.getInstance().getReference().child("chats").child(this.chatId).child("messages");
        } catch (Exception ex) {
        }

        try {
            Common.firebaseChatClosedRef = FirebaseDatabase.getInstance().getReference().child("closed").child(this.chatId);
        } catch (Exception ex) {
        }

        try {
            Common.firebaseChatVideoRef = FirebaseDatabase.getInstance().getReference().child("video").child(this.chatId);
        } catch (Exception ex) {
        }

        try {
            // Own badge node: removeBadge deletes this chat's count here each time a message is
            // appended to the list.
            Common.firebaseBadgesRef = FirebaseDatabase.getInstance().getReference().child("badges").child(Common.settings.getString("profileUserId", ""));
        } catch (Exception ex) {
        }

        try {
            // Peer's badge node: addBadge increments this chat's count here after each text is
            // sent or picture uploaded.
            Common.firebaseBadgesUserRef = FirebaseDatabase.getInstance().getReference().child("badges").child(currentChatUserId);
        } catch (Exception ex) {
        }

        // The message listener is attached once per creation. Typing is attached here and again on
        // every resume, and each attach replaces the earlier listener.
        listenForNewMessages();
        listenForTyping();

        adView.loadAd(Common.adRequestBanner);
    }


    @Override
    protected void onResume() {
        super.onResume();


        if (Common.settings.getBoolean("logged_in", false) == true) {
            // interstitial
            int interstitialCount = Common.settings.getInt("interstitialCount", 0);
            // Only logged-in, unpaid users with interstitials enabled are counted; the count is
            // saved on every counted resume. Example: with admob_interstital_first_count 3, the
            // first ad shows on the third counted resume and sets interstitialShown. After that
            // admob_interstital_count, say 5, resumes lead to each ad, and the counter goes back
            // to 0 when one is shown.
            if ((Common.settings.getInt("profilePaid", 0) != 1) && (getResources().getInteger(R.integer.interstitial_enabled) != 0)) {
                interstitialCount++;
                if (Common.settings.getBoolean("interstitialShown", false) == true) {
                    if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_count)) {
                        interstitialCount = 0;
                        mInterstitialAd.show();
                    }
                } else {
                    if ((interstitialCount >= getResources().getInteger(R.integer.admob_interstital_first_count))) {
                        interstitialCount = 0;
                        Common.editor.putBoolean("interstitialShown", true);
                        mInterstitialAd.show();
                    }
                }
                Common.editor.putInt("interstitialCount", interstitialCount);
                Common.editor.apply();
            }
        }

        if (isLiveChat) {
            // In a live chat, closed/<chatId> is cleared before the first listening. A local write
            // reaches the local cache first, so the listener attached next does not see an old
            // closed flag and close at once. A close that comes while paused is seen on return.
            if (!closedFlagCleared) Common.firebaseChatClosedRef.removeValue();
            closedFlagCleared = true;
            listenForClosedChat();
        }

        // The video listener is attached again on each resume, unless the chat was already closed.
        listenForVideo();
        listenForTyping();

        // All four receivers live only between here and onPause, so broadcasts sent while paused
        // are not handled.
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(chatConnected, new IntentFilter("chatConnected"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(chatDisconnected, new IntentFilter("chatDisconnected"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(removeTyping, new IntentFilter("removeTyping"));
        LocalBroadcastManager.getInstance(Common.context).registerReceiver(restoreTyping, new IntentFilter("restoreTyping"));

        // The receiver is registered just above. sendBroadcast is asynchronous, so it runs on a
        // later turn of the main thread, sets up the disconnect removal again and rewrites the
        // typing entry.
        restoreTyping();

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Delivered at once, while the receivers are still registered, so this activity's own
        // removeTyping receiver handles it before they are unregistered below.
        removeTyping();
        // The popup is removed while videoChatIncoming is still set, so it slides out rather than
        // vanishing. Clearing the flag afterwards lets the video listener attached on resume show
        // it again.
        removeVideocallPopup();
        this.videoChatIncoming = false;

        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(chatConnected);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(chatDisconnected);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(removeTyping);
        LocalBroadcastManager.getInstance(Common.context).unregisterReceiver(restoreTyping);

        // Typing, closed and video listeners are detached on pause and attached again on resume.
        // The message listener stays attached until onDestroy, so messages keep being appended
        // while paused.
        try {
            Common.firebaseTypingValueEventListenerRef.removeEventListener(Common.firebaseTypingValueEventListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Common.firebaseChatClosedRef.removeEventListener(Common.firebaseChatClosedValueEventListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Common.firebaseChatVideoRef.removeEventListener(Common.firebaseChatVideoValueEventListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // String.valueOf writes "null" for a null chat; onCreate then fails to parse it and logs
        // the error.
        outState.putSerializable("currentChat", String.valueOf(currentChat));
        outState.putSerializable("isLiveChat", isLiveChat);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the chat is left, its messages no longer clear the unread count
        try {
            Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes through stopConversation, so leaving a live chat by back also closes it on the
        // server and opens the closed screen.
        stopConversation();
    }

    private void openVideoChat() {
        // The popup is hidden first. A paid user, or any user with a call pending for them, goes
        // on to permissions and the call. Anyone else gets the premium screen, and this chat stays
        // open.
        removeVideocallPopup();
        if (Common.settings.getInt("profilePaid", 0) == 1 || this.videoChatIncoming == true) {
            checkVideo();
        } else {
            // Open premium page
            Intent settingsIntent = new Intent(getBaseContext(), PremiumActivity.class);
            startActivity(settingsIntent);
            return;
        }
    }

    private void checkVideo() {
        if (shouldAskPermissions()) {
            askPermissions();
        } else {
            openVideoLiveChat();
        }
    }

    protected boolean shouldAskPermissions() {
        // True from API 23, where camera, microphone and storage permissions must be granted at
        // run time; older versions skip straight to the call.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        // Only missing permissions are requested; if none are missing the call opens directly.
        // onRequestPermissionsResult does not check request code 11110.
        List<String> permissionsToReq = new ArrayList<String>();

        int perm = checkSelfPermission(Manifest.permission.CAMERA);
        int perm2 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int perm3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int perm4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            permissionsToReq.add(Manifest.permission.CAMERA);
        }
        if (perm2 != PackageManager.PERMISSION_GRANTED) {
            permissionsToReq.add(Manifest.permission.RECORD_AUDIO);
        }
        if (perm3 != PackageManager.PERMISSION_GRANTED) {
            permissionsToReq.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (perm4 != PackageManager.PERMISSION_GRANTED) {
            permissionsToReq.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(!permissionsToReq.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, permissionsToReq.toArray(new String[permissionsToReq.size()]), 11110);
        } else {
            openVideoLiveChat();
        }
    }

    private void openVideoLiveChat() {

        Uri videoURI = Uri.parse("https://apprtc.appspot.com");

        Intent video = new Intent(mActivity, CallActivity.class);
        video.setData(videoURI);

        video.putExtra("org.bradarex.apprtc.ISLIVECHAT", isLiveChat);
        video.putExtra("org.bradarex.apprtc.CURRENTCHAT", this.currentChat.toString());

        video.putExtra("org.bradarex.apprtc.USERID", currentChatUserId);
        video.putExtra("org.bradarex.apprtc.USERNAME", currentChatUsername);
        // The chat id is passed as the room id, together with the peer's id and name, the live
        // flag and the full chat JSON, so the call screen knows which conversation it belongs to.
        video.putExtra("org.bradarex.apprtc.ROOMID", chatId);

        video.putExtra("org.bradarex.apprtc.LOOPBACK", false);
        video.putExtra("org.bradarex.apprtc.VIDEO_CALL", true);
        video.putExtra("org.bradarex.apprtc.SCREENCAPTURE", false);
        // Use Camera2 by default.
        video.putExtra("org.bradarex.apprtc.CAMERA2", true);
        video.putExtra("org.bradarex.apprtc.VIDEO_WIDTH", 0);
        video.putExtra("org.bradarex.apprtc.VIDEO_HEIGHT", 0);
        video.putExtra("org.bradarex.apprtc.VIDEO_FPS", 0);
        video.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        video.putExtra("org.bradarex.apprtc.VIDEO_BITRATE", 0);
        video.putExtra("org.bradarex.apprtc.VIDEOCODEC", "VP8");
        video.putExtra("org.bradarex.apprtc.HWCODEC", true);
        video.putExtra("org.bradarex.apprtc.CAPTURETOTEXTURE", true);
        video.putExtra("org.bradarex.apprtc.FLEXFEC", false);
        video.putExtra("org.bradarex.apprtc.NOAUDIOPROCESSING", false);
        video.putExtra("org.bradarex.apprtc.AECDUMP", false);
        video.putExtra("org.bradarex.apprtc.OPENSLES", false);
        video.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AEC", false);
        video.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AGC", false);
        video.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_NS", false);
        video.putExtra("org.bradarex.apprtc.ENABLE_LEVEL_CONTROL", false);
        video.putExtra("org.bradarex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
        video.putExtra("org.bradarex.apprtc.AUDIO_BITRATE", 0);
        video.putExtra("org.bradarex.apprtc.AUDIOCODEC", "OPUS");
        video.putExtra("org.bradarex.apprtc.DISPLAY_HUD", false);
        video.putExtra("org.bradarex.apprtc.TRACING", false);
        video.putExtra("org.bradarex.apprtc.CMDLINE", false);
        video.putExtra("org.bradarex.apprtc.RUNTIME", 0);
        video.putExtra("org.bradarex.apprtc.DATA_CHANNEL_ENABLED", true);
        video.putExtra("org.bradarex.apprtc.ORDERED", true);
        video.putExtra("org.bradarex.apprtc.MAX_RETRANSMITS_MS", -1);
        video.putExtra("org.bradarex.apprtc.MAX_RETRANSMITS", -1);
        video.putExtra("org.bradarex.apprtc.PROTOCOL", "");
        video.putExtra("org.bradarex.apprtc.NEGOTIATED", false);
        video.putExtra("org.bradarex.apprtc.ID", -1);

        // Started for result with request code 1, which onActivityResult does not handle, so
        // returning from the call changes nothing here.
        startActivityForResult(video, 1);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode and grantResults are ignored, and all four permissions are read again. If
        // any one is still denied an alert is shown, otherwise the call opens. Example: camera and
        // audio granted but storage denied still blocks the call.
        int perm = checkSelfPermission(Manifest.permission.CAMERA);
        int perm2 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int perm3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int perm4 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(
            (perm != PackageManager.PERMISSION_GRANTED) ||
            (perm2 != PackageManager.PERMISSION_GRANTED) ||
            (perm3 != PackageManager.PERMISSION_GRANTED) ||
            (perm4 != PackageManager.PERMISSION_GRANTED)
        ) {
            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("You need to enable video camera and microphone permissions to use this feature."), null);
        } else {
            openVideoLiveChat();
        }
    }


    private void listenForNewMessages() {
        // In a live chat a one-time read first collects the keys already stored. The child
        // listener then skips those keys, so only messages sent after entering appear.
        if (isLiveChat) {
            // LOAD ALL MESSAGES ONLY AT FIRST ACCESS
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    final ArrayList<String> oldMessagesLoadedArrayList = new ArrayList<String>();
                    if(snapshot != null) {
                        if (snapshot.getValue() != null) {
                            Common.log(snapshot.getValue().toString());
                            // Only the keys are kept; the stored messages themselves are not
                            // shown.
                            for (DataSnapshot child : snapshot.getChildren()) {
                                oldMessagesLoadedArrayList.add(child.getKey());
                            }
                        }
                    }

                    // The field is static in Common, so the listener removed here may have been
                    // attached by an earlier chat screen; removing it stops that screen's list
                    // from growing too.
                    if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                        try {
                            Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                            if (snapshot != null) {
                                if (snapshot.getValue() != null) {
                                    ChatTextItem mItem;
                                    try {
                                        // Each item is first mapped to ChatTextItem. If that
                                        // mapping throws, the string-typed ChatTextItemString is
                                        // read instead, its fields are copied, and type is parsed
                                        // as an int, with an empty type read as 0.
                                        mItem = snapshot.getValue(ChatTextItem.class);
                                    } catch (Exception ex) {
                                        ChatTextItemString _item = snapshot.getValue(ChatTextItemString.class);

                                        if (_item.type.isEmpty()) _item.type = "0";
                                        if (_item.type == null) _item.type = "0";

                                        mItem = new ChatTextItem();
                                        mItem.id = _item.id;
                                        mItem.user_id = _item.user_id;
                                        mItem.recipient_id = _item.recipient_id;
                                        mItem.time = _item.time;
                                        mItem.from = _item.from;
                                        mItem.type = Integer.parseInt(_item.type);
                                        mItem.message = _item.message;
                                        mItem.picture = _item.picture;
                                        mItem.aws = _item.aws;
                                    }

                                    // The date flag is computed against the last appended message.
                                    // Messages present before entry are skipped by the key check,
                                    // and only appended ones move previous_time and clear this
                                    // chat's badge.
                                    mItem.must_show_date = mustShowDate(previous_time, mItem.time);
                                    if (oldMessagesLoadedArrayList.contains(snapshot.getKey()) == false) {
                                        mAdapter.itemsArrayList.add(mItem);
                                        previous_time = mItem.time;
                                        removeBadge();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot snapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    // orderByKey with limitToLast keeps the newest chat_messages_limit messages,
                    // since push keys sort by creation time. Stored ones come first through
                    // onChildAdded, then each new one.
                    Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                    Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                    try {
                        Common.firebaseChatMessagesRef.removeEventListener(this);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {

                    // If the one-time read is cancelled, the same query listener is attached
                    // without a skip list. Stored messages up to the limit are then shown as in a
                    // non-live chat.
                    if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                        try {
                            Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                            if (snapshot != null) {
                                if (snapshot.getValue() != null) {
                                    ChatTextItem mItem;
                                    try {
                                        mItem = snapshot.getValue(ChatTextItem.class);
                                    } catch (Exception ex) {
                                        ChatTextItemString _item = snapshot.getValue(ChatTextItemString.class);

                                        if (_item.type.isEmpty()) _item.type = "0";
                                        if (_item.type == null) _item.type = "0";

                                        mItem = new ChatTextItem();
                                        mItem.id = _item.id;
                                        mItem.user_id = _item.user_id;
                                        mItem.recipient_id = _item.recipient_id;
                                        mItem.time = _item.time;
                                        mItem.from = _item.from;
                                        mItem.type = Integer.parseInt(_item.type);
                                        mItem.message = _item.message;
                                        mItem.picture = _item.picture;
                                        mItem.aws = _item.aws;
                                    }

                                    mItem.must_show_date = mustShowDate(previous_time, mItem.time);
                                    mAdapter.itemsArrayList.add(mItem);
                                    previous_time = mItem.time;
                                    removeBadge();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                        }

                        @Override
                        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot snapshot) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                    Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                    try {
                        Common.firebaseChatMessagesRef.removeEventListener(this);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            Common.firebaseChatMessagesRef.addListenerForSingleValueEvent(eventListener);

        } else { // It's not a live chat

            // Non-live chats show the newest stored messages up to the limit and every new one,
            // with no skip list.
            if (Common.firebaseChatMessagesQueryChildEventListener != null) {
                try {
                    Common.firebaseChatMessagesQuery.removeEventListener(Common.firebaseChatMessagesQueryChildEventListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Common.firebaseChatMessagesQueryChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                    if (snapshot != null) {
                        if (snapshot.getValue() != null) {
                            ChatTextItem mItem;
                            try {
                                mItem = snapshot.getValue(ChatTextItem.class);
                            } catch (Exception ex) {
                                ChatTextItemString _item = snapshot.getValue(ChatTextItemString.class);

                                if (_item.type.isEmpty()) _item.type = "0";
                                if (_item.type == null) _item.type = "0";

                                mItem = new ChatTextItem();
                                mItem.id = _item.id;
                                mItem.user_id = _item.user_id;
                                mItem.recipient_id = _item.recipient_id;
                                mItem.time = _item.time;
                                mItem.from = _item.from;
                                mItem.type = Integer.parseInt(_item.type);
                                mItem.message = _item.message;
                                mItem.picture = _item.picture;
                                mItem.aws = _item.aws;
                            }

                            mItem.must_show_date = mustShowDate(previous_time, mItem.time);
                            // Every delivered item is appended, this user's own pushes included;
                            // that is how sent messages reach the list, since sendMessage never
                            // adds to the adapter.
                            mAdapter.itemsArrayList.add(mItem);
                            previous_time = mItem.time;
                            removeBadge();
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            try {
                Common.firebaseChatMessagesQuery = Common.firebaseChatMessagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
                // A failure to build or attach the query is only printed, leaving the list empty.
                Common.firebaseChatMessagesQuery.addChildEventListener(Common.firebaseChatMessagesQueryChildEventListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void listenForTyping() {

        // Removing the old typing listener first keeps the repeated calls from onCreate and each
        // onResume from stacking listeners.
        if (Common.firebaseTypingValueEventListener != null) {
            try {
                Common.firebaseTypingValueEventListenerRef.removeEventListener(Common.firebaseTypingValueEventListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Watches the peer's typing node. The indicator is visible only while that node has a
        // child named after this chat id, so the peer typing in a different chat does not show
        // here.
        Common.firebaseTypingValueEventListenerRef = Common.firebaseTypingRef.child(currentChatUserId);
        Common.firebaseTypingValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.hasChild(chatId)) {
                    typingLayout.setVisibility(View.VISIBLE);
                } else {
                    typingLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        Common.firebaseTypingValueEventListenerRef.addValueEventListener(Common.firebaseTypingValueEventListener);

    }

    private void listenForClosedChat() {
        // The previous close listener is removed from firebaseChatClosedRef, which onCreate
        // already pointed at this chat's node.
        if (Common.firebaseChatClosedValueEventListener != null) {
            try {
                Common.firebaseChatClosedRef.removeEventListener(Common.firebaseChatClosedValueEventListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Common.firebaseChatClosedValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // If live chat closed, go to the Closed Activity
                if (snapshot != null) {
                    if (snapshot.getValue() != null) {
                        // Any non-null value at the close node ends a live chat once: isClosed
                        // blocks repeats, the listener detaches itself, and the closed screen
                        // opens with closedByYou false before this one finishes.
                        if (isLiveChat && isClosed == false) {
                            isClosed = true;
                            Common.firebaseChatClosedRef.removeEventListener(this);
                            Intent closedTextActivityIntent = new Intent(getBaseContext(), ClosedTextActivity.class);
                            closedTextActivityIntent.putExtra("currentChat", currentChat.toString());
                            closedTextActivityIntent.putExtra("closedByYou", false);
                            startActivity(closedTextActivityIntent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        Common.firebaseChatClosedRef.addValueEventListener(Common.firebaseChatClosedValueEventListener);
    }

    private void listenForVideo() {

        // Skipped once the chat is closed, so no call popup appears on a closed live chat.
        if (isClosed == false) {
            if (Common.firebaseChatVideoValueEventListener != null) {
                try {
                    Common.firebaseChatVideoRef.removeEventListener(Common.firebaseChatVideoValueEventListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Common.firebaseChatVideoValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if(snapshot != null) {
                        // The popup shows when the video node holds an item whose user_id equals
                        // this user's own id. An empty node, a missing user_id or any other id
                        // clears the flag and hides the popup.
                        if (snapshot.getValue() != null) {

                            ChatTextItem mItem;
                            try {
                                mItem = snapshot.getValue(ChatTextItem.class);
                            } catch (Exception ex) {
                                ChatTextItemString _item = snapshot.getValue(ChatTextItemString.class);

                                if (_item.type.isEmpty()) _item.type = "0";
                                if (_item.type == null) _item.type = "0";

                                mItem = new ChatTextItem();
                                mItem.id = _item.id;
                                mItem.user_id = _item.user_id;
                                mItem.recipient_id = _item.recipient_id;
                                mItem.time = _item.time;
                                mItem.from = _item.from;
                                mItem.type = Integer.parseInt(_item.type);
                                mItem.message = _item.message;
                                mItem.picture = _item.picture;
                                mItem.aws = _item.aws;
                            }

                            mItem.must_show_date = mustShowDate(previous_time, mItem.time);

                            if(mItem.user_id != null) {
                                if (mItem.user_id.equals(Common.settings.getString("profileUserId", ""))) {
                                    // Only the change to incoming animates the popup in; further
                                    // updates naming this user while it is already showing do
                                    // nothing.
                                    if (videoChatIncoming == false) {
                                        videoChatIncoming = true;
                                        createVideocallPopup();
                                    }
                                } else {
                                    // The flag is cleared before removeVideocallPopup runs, so
                                    // that method takes its branch that hides the popup at once.
                                    videoChatIncoming = false;
                                    removeVideocallPopup();
                                }
                            } else {
                                videoChatIncoming = false;
                                removeVideocallPopup();
                            }

                        } else {
                            videoChatIncoming = false;
                            removeVideocallPopup();
                        }
                    } else {
                        videoChatIncoming = false;
                        removeVideocallPopup();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            };

            Common.firebaseChatVideoRef.addValueEventListener(Common.firebaseChatVideoValueEventListener);
        }
    }

    private void restoreTyping() {
        // Restore my typing state on firebase
        Intent intent = new Intent("restoreTyping");
        // Asynchronous: the restoreTyping receiver, registered while the screen is resumed,
        // handles it on a later pass of the main thread.
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    private void removeTyping() {
        // Remove my typing from firebase
        Intent intent = new Intent("removeTyping");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcastSync(intent);
    }


    private void chatConnected() {
        Intent intent = new Intent("chatConnected");
        // Delivered to this screen's chatConnected receiver only while it is registered, that is
        // between onResume and onPause.
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    private void chatDisconnected() {
        Intent intent = new Intent("chatDisconnected");
        // Delivered to the chatDisconnected receiver under the same registration window as
        // chatConnected.
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    private void createVideocallPopup() {
        incomingvideoLayout.setVisibility(View.VISIBLE);
        AnimationSet s = new AnimationSet(true);
        // Slides the popup in from above: its Y offset moves from -100 times its own height to its
        // laid-out place over 1000 ms.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -100.0f,  Animation.RELATIVE_TO_SELF, 0.0f);
        s.addAnimation(anim);
        s.setDuration(1000);
        s.setStartOffset(0);
        this.incomingvideoLayout.startAnimation(s);
    }

    private void removeVideocallPopup() {
        // The slide-out runs only if the popup is currently shown; otherwise the layout is hidden
        // at once. videoChatIncoming is not cleared here; onPause clears it, so the popup shows
        // again on return while the peer still rings.
        if (this.videoChatIncoming == true) {
            AnimationSet s = new AnimationSet(true);
            // The reverse of the slide-in, from its place to -100 heights up; the layout is set to
            // GONE only when the animation ends.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -100.0f);
            s.addAnimation(anim);
            s.setDuration(1000);
            s.setStartOffset(0);
            s.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    incomingvideoLayout.setVisibility(View.GONE);
                }
            });
            this.incomingvideoLayout.startAnimation(s);
        } else {
            incomingvideoLayout.setVisibility(View.GONE);
        }
    }

    private void removeBadge() {
        // Remove the badge
        Common.firebaseBadgesRef.child(chatId).removeValue();
    }

    private void checkTyping() {
        // Runs from the text watcher and from the restoreTyping receiver.
        if (messageEditText.getText().toString().length() > 0) {
            // Show typing
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).setValue(true);
        } else {
            // Remove typing
            Common.firebaseTypingRef.child(Common.settings.getString("profileUserId", "")).child(chatId).removeValue();
        }
    }

    /**
     * Only swaps the icon; the button stays clickable, and its click handler ignores empty text.
     */
    private void showSendMessage(Boolean yes) {
        if (yes) {
            sendMessageButton.setImageDrawable(getResources().getDrawable(R.drawable.chat_send_message));
        } else {
            sendMessageButton.setImageDrawable(getResources().getDrawable(R.drawable.chat_send_message_disabled));
        }
    }

    private void addBadge() {
        // Add the badge
        Common.firebaseBadgesUserRef.child(chatId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                try {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1 + "");
                        return Transaction.success(mutableData);
                    }

                    int count = Integer.parseInt(String.valueOf(mutableData.getValue()));
                    mutableData.setValue((count + 1) + "");

                    return Transaction.success(mutableData);
                } catch (Exception ex) {
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
            }
        });
    }


    private void stopConversation() {
        if (isLiveChat) {
            // Set before anything else, so if the close node changes while this screen is still
            // open, the close listener does not open a second closed screen with closedByYou
            // false.
            isClosed = true;
            // Set the conversation closed on the server
            String URL = getResources().getString(R.string.kBaseUrlWeb) + "setConversationClosed.php";
            RequestParams params = new RequestParams();
            params.put("bundle_id", Common.bundleId);
            params.put("bundle_version", Common.bundleVersion);
            params.put("id", Common.settings.getString("profileUserId", ""));
            params.put("password", Common.settings.getString("profilePassword", ""));
            params.put("chat_id", this.chatId);
            Common.log(URL);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            // The server result is only logged. The closed screen opens and this screen finishes
            // without waiting for the reply or checking it.
            client.post(URL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        if (response.getString("result").equals("success")) {
                            Common.log("Conversation closed");
                        } else {
                            Common.log("Conversation not closed");
                        }
                    } catch (Exception ex) {
                        Common.log("Conversation not closed");
                        Common.log(URL + " - ERROR: " + ex.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    throwable.printStackTrace();
                }
            });

            Intent closedTextActivityIntent = new Intent(getBaseContext(), ClosedTextActivity.class);
            closedTextActivityIntent.putExtra("currentChat", currentChat.toString());
            closedTextActivityIntent.putExtra("closedByYou", true);
            startActivity(closedTextActivityIntent);
        }
        // Non-live chats just finish, with no server call and no closed screen.
        finish();
    }

    private void sendMessage(String message) {

        // Same login gate as the picture button: a dialog offers the login screen, which finishes
        // this chat.
        if (Common.settings.getBoolean("logged_in", false) == false) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setTitle(Common.getString("Oops!"));
                    alertDialog.setMessage(Common.getString("You have to be registered and logged in to continue.\nDo you want to register now?"));
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Common.getString("Not now"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Sign up or Login"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    alertDialog.show();
                }
            });
            return;
        }

        try {
            // A paid user's first message in a non-live conversation turns it into a chat. is_chat
            // is set to "1" in the local JSON before the server call, so the checks below treat it
            // as a chat at once; the reply is only logged, and the local change stays either way.
            if (!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) == 1) {
                // Start Chat
                JSONObject chat = currentChat.getJSONObject("chat");
                chat.put("is_chat", "1");
                currentChat.put("chat", chat);
                // Server Call
                String URL = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";

                RequestParams params = new RequestParams();
                params.put("bundle_id", Common.bundleId);
                params.put("bundle_version", Common.bundleVersion);
                params.put("id", Common.settings.getString("profileUserId", ""));
                params.put("password", Common.settings.getString("profilePassword", ""));
                params.put("chat_id", this.chatId);
                params.put("friend_id", currentChat.getJSONObject("user").getString("id"));

                Common.log(URL);

                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(10);
                client.post(URL, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getString("result").equals("success")) {
                                Common.log("Conversation became a chat");
                            } else {
                                if (response.getString("result").equals("notpaid")) {
                                    Common.log("Not paid");
                                } else {
                                    Common.log("Conversation NOT became a chat");
                                    Common.log(URL + " - ERROR: " + response.toString());
                                }
                            }
                        } catch (Exception ex) {
                            Common.log("Conversation NOT became a chat");
                            Common.log(URL + " - ERROR: " + ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        throwable.printStackTrace();
                    }
                });
            }

            if (isClosed == false || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {
                // If it's not a live chat, a chat or the user is not paid, and if only paids can send text you can't
                if (!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && (Common.settings.getInt("profilePaid", 0) != 1) || (Common.settings.getInt("profilePaid", 0) != 1) && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
                    // Open premium page
                    Intent i = new Intent(getBaseContext(), PremiumActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                // Clearing the field also fires the text watcher, which deletes this chat's typing
                // entry.
                messageEditText.setText("");
                showSendMessage(false);

                // Add the badge
                addBadge();

                // Times are GMT strings in yyyy-MM-dd HH:mm:ss form. mustShowDate parses both
                // sides in one zone, so the gap it measures matches the GMT gap.
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatGmt.setTimeZone(TimeZone.getTimeZone("gmt"));
                String currentTime = dateFormatGmt.format(new Date());

                // Send message to Firebase
                ChatTextItem msg = new ChatTextItem();
                msg.user_id = Common.settings.getString("profileUserId", "");
                msg.recipient_id = currentChat.getJSONObject("user").getString("id");
                msg.message = message;
                msg.time = currentTime;
                msg.type = 0;
                msg.aws = "0";
                // The message is not added to the list here; the query's child listener appends it
                // when the push is written.
                Common.firebaseChatMessagesRef.push().setValue(msg);
            }

        } catch (Exception ex) {
            Common.log("sendMessage - ERROR: " + ex.toString());
        }

    }

    /**
     * Asks for a date header when either time is null or empty, or when the two are more than five
     * minutes (300000 ms) apart in either order. Example: 10:00:00 and 10:06:00 on one day differ
     * by 360000 ms, giving true; 10:00:00 and 10:04:59 give false, as does an unparsable string.
     */
    public boolean mustShowDate(String a, String b) {
        if (a == null) return true; if (b == null) return true;
        if (a.isEmpty()) return true; if (b.isEmpty()) return true;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date a_date;
        Date b_date;
        try {
            a_date = sdf.parse(a);
            b_date = sdf.parse(b);
            Calendar a_date_calendar = toCalendar(a_date);
            Calendar b_date_calendar = toCalendar(b_date);
            long diff = Math.abs(a_date_calendar.getTimeInMillis() - b_date_calendar.getTimeInMillis());
            if(diff > 5 * 60 * 1000) { // 5 min
                return true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the default calendar and zone; only getTimeInMillis is read from the result, and it
     * equals the Date's own time.
     */
    public Calendar toCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }


    public void sendReportWithType(final int type) {
        // type is the report list position 0 to 3. Common.doReportUser gets the peer's id, and its
        // callback shows a success dialog whose button only closes it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Common.doReportUser(mActivity, currentChatUserId, type, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(Common.getString("Success!"));
                                alertDialog.setMessage(Common.getString("Your report has been sent successfully."));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            } catch (Exception e) {
                                Common.log("ERROR: " + e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera result: the photo at tmpFilePath is resized into tmpChatPicture, with 560 by 560
        // passed as the size, then uploaded. A cancelled capture uploads nothing.
        if (requestCode == Common.PICK_IMAGE_FROM_CAMERA) {
            if (resultCode == RESULT_OK) {
                Common.saveResizedBitmap(Common.tmpFilePath, Common.tmpChatPicture, 560, 560);
                uploadPhoto();
            }
        } else {
            if (requestCode == Common.PICK_IMAGE_FROM_ALBUM && resultCode == RESULT_OK) {
                // Album result: the picked content Uri is loaded as a bitmap and resized into the
                // same tmpChatPicture file. A read failure is only printed and nothing is
                // uploaded.
                Uri chatPictureUri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), chatPictureUri);
                    Common.saveResizedBitmap(bitmap, Common.tmpChatPicture, 560, 560);
                    uploadPhoto();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void uploadPhoto() {

        if (Common.settings.getBoolean("logged_in", false) == false) {
            // Unlike the send paths, a logged-out user here gets an OK-only alert, and confirming
            // it opens the profile screen and finishes this chat.
            Common.showAlertOkOnly(ChatTextActivity.this, Common.getString("Oops!"), Common.getString("You have to be registered and logged in to see this informations.\\nDo you want to register now?"), new Runnable() {
                @Override
                public void run() {
                    // When ok button is clicked
                    Intent i = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        } else {

            try {

                // Same upgrade as in sendMessage: a paid user's first picture in a non-live
                // conversation marks it as a chat locally and tells the server.
                if (!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && Common.settings.getInt("profilePaid", 0) == 1) {
                    // Start Chat
                    JSONObject chat = currentChat.getJSONObject("chat");
                    chat.put("is_chat", "1");
                    currentChat.put("chat", chat);
                    // Server Call
                    String URL = getResources().getString(R.string.kBaseUrlWeb) + "startChat.php";

                    RequestParams params = new RequestParams();
                    params.put("bundle_id", Common.bundleId);
                    params.put("bundle_version", Common.bundleVersion);
                    params.put("id", Common.settings.getString("profileUserId", ""));
                    params.put("password", Common.settings.getString("profilePassword", ""));
                    params.put("chat_id", this.chatId);
                    params.put("friend_id", currentChat.getJSONObject("user").getString("id"));

                    Common.log(URL);

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.setTimeout(10);
                    client.post(URL, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getString("result").equals("success")) {
                                    Common.log("Conversation became a chat");
                                } else {
                                    if (response.getString("result").equals("notpaid")) {
                                        Common.log("Not paid");
                                    } else {
                                        Common.log("Conversation NOT became a chat");
                                        Common.log(URL + " - ERROR: " + response.toString());
                                    }
                                }
                            } catch (Exception ex) {
                                Common.log("Conversation NOT became a chat");
                                Common.log(URL + " - ERROR: " + ex.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            throwable.printStackTrace();
                        }
                    });
                }
                if (isClosed == false || currentChat.getJSONObject("chat").getString("is_chat").equals("1")) {
                    // If it's not a live chat nor a chat, the user is not paid and only paids can send, open the premium page
                    if (!isLiveChat && !currentChat.getJSONObject("chat").getString("is_chat").equals("1") && (Common.settings.getInt("profilePaid", 0) != 1) && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
                        // Open premium page
                        Intent i = new Intent(getBaseContext(), PremiumActivity.class);
                        startActivity(i);
                        return;
                    }

                    // The dialog cannot be cancelled and stays until the upload succeeds or fails.
                    final ProgressDialog mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMax(100);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setTitle(Common.getString("Uploading picture"));
                    mProgressDialog.show();

                    Uri file = Uri.fromFile(new File(Common.tmpChatPicture));
                    StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpeg").build();
                    // Stored under images/<chatId>/<own id>_<seconds since the epoch>, with
                    // image/jpeg given as the content type.
                    UploadTask uploadTask = Common.firebaseStorageRef.child("images").child(chatId).child(Common.settings.getString("profileUserId", "") + "_"+ (int)(System.currentTimeMillis()/1000L)).putFile(file, metadata);
                    uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percent of bytes sent, used as the progress value out of 100.
                            // Example: 50,000 of 200,000 bytes gives 25.
                            final int progress = (int) (100.0 * taskSnapshot.getBytesTransferred()
                                    / taskSnapshot.getTotalByteCount());
                            Common.log("getTotalByteCount: " + taskSnapshot.getTotalByteCount());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setProgress(progress);
                                }
                            });
                        }
                    });
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Dismiss the dialog after progress
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                }
                            });
                            // Add the badge
                            addBadge();

                            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String currentTime = dateFormatGmt.format(new Date());

                            // Send message to Firebase
                            ChatTextItem msg = new ChatTextItem();
                            msg.user_id = Common.settings.getString("profileUserId", "");
                            msg.recipient_id = currentChatUserId;
                            // The message carries the download URL from the upload metadata and
                            // type 1, where text messages use type 0; the child listener shows it
                            // after the push.
                            msg.picture = taskSnapshot.getMetadata().getDownloadUrl().toString();
                            msg.time = currentTime;
                            msg.type = 1;
                            msg.aws = "0";
                            Common.firebaseChatMessagesRef.push().setValue(msg);
                        }
                    });
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Dismiss the dialog after error
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                }
                            });

                            // After a failed upload nothing is pushed and no badge is added; the
                            // user only sees a retry prompt.
                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                        }
                    });

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
