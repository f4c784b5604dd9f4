/*
 * Shows the signed-in user's chat list in a ListView backed by MessagesAdapter, which fetches
 * pages itself whenever its trailing loader row is bound. Each onResume calls reloadMessages,
 * which empties the list down to one loader row and broadcasts "reloadBadgeCount", so the first
 * page is requested again every time the screen returns to the front. A tap opens ChatTextActivity
 * with that row's JSON, and a long press asks to block the row's user and reloads the list once
 * the block has finished. onResume also counts visits in the shared settings to decide when to
 * show an interstitial ad, and closing an ad starts loading the next one.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {

    /**
     * Same object as this, kept so the anonymous listeners below can reach the activity without
     * writing MessagesActivity.this.
     */
    private Activity mActivity;
    private TextView emptyListItemTextView;
    private ListView messagesListView;
    private MessagesAdapter mAdapter;
    private Button closeButton;
    /**
     * Loaded in onCreate and loaded again after every close, so a later onResume can show it.
     */
    private InterstitialAd mInterstitialAd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mActivity = this;
        new Common(MessagesActivity.this, this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(Common.adRequestInterstitial);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh request replaces the shared Common.adRequestInterstitial, so the next ad
                // starts loading before the next threshold in onResume is reached.
                Common.adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(Common.adRequestInterstitial);
            }
        });

        // Find the Views in the layout

        messagesListView = (ListView) findViewById(R.id.listview_messages);
        closeButton = (Button) findViewById(R.id.close_button);

        emptyListItemTextView = (TextView) findViewById(R.id.empty_list_item);

        // Localize everything
        ((TextView) findViewById(R.id.title_textview)).setText(Common.getString("Messages"));

        emptyListItemTextView.setText(Common.getString("No results"));

        // Set the adapter
        mAdapter = new MessagesAdapter(mActivity, new ArrayList<MessagesItem>());
        // Rows are changed through itemsArrayList directly, and each such change here and in
        // MessagesAdapter is followed by an explicit notifyDataSetChanged call.
        mAdapter.setNotifyOnChange(false);
        mAdapter.itemsArrayList.clear();
        messagesListView.setAdapter(mAdapter);

        // The empty view appears only when the adapter has zero rows, and the loader row counts as
        // one, so "No results" shows only after a reply with no content and no next page.
        messagesListView.setEmptyView(findViewById(R.id.empty_list_item));

        // Setup the listeners

        messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {

                // Builds the confirmation dialog on the UI thread; position is captured so the
                // positive button reads the row that was long-pressed.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();

                        dialog.setTitle(Common.getString("Block user"));
                        dialog.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
                        dialog.setIcon(R.drawable.cell_block);

                        // The empty handler only lets the dialog close.
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Common.getString("Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Confirm and block"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String userId = "";
                                try {
                                    // A loader row carries an empty JSONObject, so
                                    // getJSONObject("user") throws for it and the catch below
                                    // shows the error alert instead of blocking anyone.
                                    userId = mAdapter.itemsArrayList.get(position).json.getJSONObject("user").getString("id");
                                    // The runnable passed to Common.doBlockUser builds the success
                                    // dialog, whose Continue button calls reloadMessages so the
                                    // list is fetched again from page 0.
                                    Common.doBlockUser(mActivity, userId, new Runnable() {
                                        public void run() {
                                            try {
                                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();

                                                dialog.setTitle(Common.getString("Success!"));
                                                dialog.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));

                                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        reloadMessages();
                                                    }
                                                });

                                                dialog.show();
                                            } catch (Exception e) {
                                                Common.log("ERROR: " + e.toString());
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("There has been an error during the operation, please retry."), null);
                                }
                            }
                        });

                        dialog.show();
                    }
                });

                // Returning true consumes the long press, so the item click listener below does
                // not also fire.
                return true;
            }
        });

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row's whole JSON, with its chat and user objects, is passed on as a string
                // under "currentChat".
                JSONObject json = mAdapter.itemsArrayList.get(position).json;
                Intent i = new Intent(getBaseContext(), ChatTextActivity.class);
                i.putExtra("currentChat", json.toString());
                i.putExtra("isLiveChat", false);
                startActivity(i);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without the "logged_in" flag an alert is shown whose runnable opens ProfileActivity and
        // finishes this screen; the list is still set up and onResume still reloads it.
        if (!Common.settings.getBoolean("logged_in", false)) {

            Common.showAlertOkOnly(MessagesActivity.this, Common.getString("Oops!"), Common.getString("You have to be registered and logged in to see this informations.\nDo you want to register now?"), new Runnable() {
                public void run() {

                    Intent i = new Intent(getBaseContext(), ProfileActivity .class);
                    startActivity(i);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate and each return from a
        // chat, so the list restarts from page 0 each time.
        reloadMessages();

        if (Common.settings.getBoolean("logged_in", false)) {

            // Count the views to decide when to show the interstitial
            int interstitialCount = Common.settings.getInt("interstitialCount", 0);
            // Visits are counted only for users without a paid profile and only when the
            // interstitial_enabled resource is nonzero; otherwise the stored count stays as it is.
            if (Common.settings.getInt("profilePaid", 0) != 1 && getResources().getInteger(R.integer.interstitial_enabled) != 0) {

                interstitialCount = interstitialCount + 1;

                // Show the interstitial
                if (Common.settings.getBoolean("interstitialShown", false) == false) {

                    // Until the first ad has been shown the threshold is
                    // admob_interstital_first_count; e.g. with a value of 3 and a stored count of
                    // 2, this resume makes it 3, shows the ad, sets "interstitialShown" and stores
                    // 0.
                    if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_first_count)) {
                        Common.editor.putBoolean("interstitialShown", true);

                        // Show the interstitial!
                        mInterstitialAd.show();
                        interstitialCount = 0;
                    }
                } else {
                    // After that first ad, each later show waits for admob_interstital_count
                    // visits, counted again from 0.
                    if (interstitialCount >= getResources().getInteger(R.integer.admob_interstital_count)) {
                        // Show the interstitial!
                        mInterstitialAd.show();
                        interstitialCount = 0;
                    }
                }

                Common.editor.putInt("interstitialCount", interstitialCount);
                // apply writes the count and, when it was set above, the "interstitialShown" flag
                // together in the background.
                Common.editor.apply();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // PRIVATE METHODS

    private void reloadMessages() {

        // Resetting the page and hasNext and leaving a single loader row makes the adapter's next
        // getView of that row call fetchData for page 0.
        mAdapter.currentPage = 0;
        mAdapter.hasNext = 1;
        mAdapter.itemsArrayList.clear();
        mAdapter.addLoaderItem();
        mAdapter.notifyDataSetChanged();

        // Sent through LocalBroadcastManager, so only receivers registered with it in this app's
        // process get the "reloadBadgeCount" request.
        Intent i = new Intent("reloadBadgeCount");
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(i);
    }
}
