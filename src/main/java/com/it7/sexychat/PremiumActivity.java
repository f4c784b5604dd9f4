/*
 * Shows a premium upgrade screen that offers three subscription SKUs, starts an in-app billing
 * purchase when one is tapped, and sends the returned purchase token to the app's web server for
 * checking. onCreate fills the labels through Common.getString and picks one of three panels
 * (already premium, offers, store not ready) from Common.storeIsReady and the stored profilePaid
 * flag. Each buy button writes a fresh payload into the shared Common.billingCode and launches the
 * billing flow with request code 1001. onActivityResult accepts a result only when the purchase's
 * developerPayload equals Common.billingCode as set by the latest tap, then posts it to
 * purchaseAndroid.php and switches panels from the reply.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends AppCompatActivity {
    /**
     * Reference to this activity, used inside the click listeners and HTTP callbacks, where this
     * would mean the anonymous handler object.
     */
    private Activity mActivity;

    private Button vip1Button;
    private Button vip2Button;
    private Button vip3Button;
    private TextView vip1TextView;
    private TextView vip2TextView;
    private TextView vip3TextView;
    private Button closeButton;
    /**
     * Exactly one of these three panels is visible at a time: every branch in this class sets one
     * to VISIBLE and the other two to GONE.
     */
    private LinearLayout premiumLayout;
    private LinearLayout notPremiumLayout;
    private LinearLayout notReadyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Buttons, price labels and panels are kept in fields because the HTTP callbacks started
        // from onActivityResult switch the panels long after onCreate returns.
        vip1Button = (Button)findViewById(R.id.vip1_button);
        vip2Button = (Button)findViewById(R.id.vip2_button);
        vip3Button = (Button)findViewById(R.id.vip3_button);
        vip1TextView = (TextView)findViewById(R.id.vip1_textview);
        vip2TextView = (TextView)findViewById(R.id.vip2_textview);
        vip3TextView = (TextView)findViewById(R.id.vip3_textview);
        closeButton = (Button)findViewById(R.id.close_button);
        premiumLayout = (LinearLayout)findViewById(R.id.premium_layout);
        notPremiumLayout = (LinearLayout)findViewById(R.id.notpremium_layout);
        notReadyLayout = (LinearLayout)findViewById(R.id.notready_layout);

        // These views only receive their text once, so they stay local to onCreate.
        final TextView titleTextView = (TextView)findViewById(R.id.title_textview);
        final TextView vipRow1TitleTextView = (TextView)findViewById(R.id.vip_row1_title_textview);
        final TextView vipRow1DescriptionTextView = (TextView)findViewById(R.id.vip_row1_description_textview);
        final TextView vipRow5TitleTextView = (TextView)findViewById(R.id.vip_row5_title_textview);
        final TextView vipRow5DescriptionTextView = (TextView)findViewById(R.id.vip_row5_description_textview);
        final TextView vipRow2TitleTextView = (TextView)findViewById(R.id.vip_row2_title_textview);
        final TextView vipRow2DescriptionTextView = (TextView)findViewById(R.id.vip_row2_description_textview);
        final TextView vipRow3TitleTextView = (TextView)findViewById(R.id.vip_row3_title_textview);
        final TextView vipRow3DescriptionTextView = (TextView)findViewById(R.id.vip_row3_description_textview);
        final TextView vipRow4TitleTextView = (TextView)findViewById(R.id.vip_row4_title_textview);
        final TextView vipRow4DescriptionTextView = (TextView)findViewById(R.id.vip_row4_description_textview);
        final TextView premiumTextView = (TextView)findViewById(R.id.premium_textview);
        final TextView notReadyTextView = (TextView)findViewById(R.id.notready_textview);
        final TextView notReadyDescriptionTextView = (TextView)findViewById(R.id.notready_description_textview);
        final ImageView premiumMainImageView = (ImageView)findViewById(R.id.premium_main_image);
        final ImageView premiumMainImageViewActive = (ImageView)findViewById(R.id.premium_main_image_active);

        mActivity = this;
        new Common(this, this);

        // Picasso sizes each drawable to its ImageView with fit() and crops the overflow evenly
        // from the centre, so the image fills the view without distortion.
        Picasso.with(this).load(R.drawable.premium_main_image).fit().centerCrop().into(premiumMainImageView);
        Picasso.with(this).load(R.drawable.premium_main_image_active).fit().centerCrop().into(premiumMainImageViewActive);

        // Every visible phrase passes through Common.getString with the English text as its
        // argument.
        titleTextView.setText(Common.getString("Get Premium Upgrade"));
        vipRow1TitleTextView.setText(Common.getString("Unlock everything"));
        vipRow1DescriptionTextView.setText(Common.getString("Unlock all the available features."));
        vipRow5TitleTextView.setText(Common.getString("Enable videochat"));
        vipRow5DescriptionTextView.setText(Common.getString("Start a videochat with any user you want."));
        vipRow2TitleTextView.setText(Common.getString("Enable gender filters"));
        vipRow2DescriptionTextView.setText(Common.getString("Chat with the gender you prefer."));
        vipRow3TitleTextView.setText(Common.getString("Enable language matching"));
        vipRow3DescriptionTextView.setText(Common.getString("Get matched with people talking your language."));
        vipRow4TitleTextView.setText(Common.getString("Unlock every chat"));
        vipRow4DescriptionTextView.setText(Common.getString("Chat with everyone you have been matched with even after the end of the conversation."));
        premiumTextView.setText(Common.getString("Premium Upgrade active"));
        notReadyTextView.setText(Common.getString("Store not ready"));
        notReadyDescriptionTextView.setText(Common.getString("The store is not ready at the moment, please retry later."));

        // Store not ready wins over everything else; otherwise profilePaid equal to 1 shows the
        // premium panel, and any other value, including the default 0 when the key is absent,
        // shows the offers.
        if (Common.storeIsReady) {
           if (Common.settings.getInt("profilePaid", 0) == 1) {
               premiumLayout.setVisibility(View.VISIBLE);
               notPremiumLayout.setVisibility(View.GONE);
               notReadyLayout.setVisibility(View.GONE);
            } else {
               premiumLayout.setVisibility(View.GONE);
               notPremiumLayout.setVisibility(View.VISIBLE);
               notReadyLayout.setVisibility(View.GONE);
            }
        } else {
            premiumLayout.setVisibility(View.GONE);
            notPremiumLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }

        // Price label built by joining with single spaces; for example a product1_price_daily of
        // 0.33 gives "Daily 0.33 / For 1 Month" when Common.getString returns the phrases
        // unchanged.
        vip1TextView.setText(Common.getString("Daily") + " " + Common.product1_price_daily + " " + Common.getString("/ For 1 Month"));
        vip1Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonView) {
                try {
                    // The payload is "b_pua_" plus the current milliseconds plus "_" plus a number
                    // in 0..99999; with milliseconds 1234567 and random 4213 it reads
                    // "b_pua_1234567_4213". It is stored in Common.billingCode so onActivityResult
                    // can match it.
                    int max = 100000;
                    int randomNum = (new Random()).nextInt(max);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + randomNum;
                    // In-app billing API version 3 is called with this package, the first SKU,
                    // type "subs" and the payload as developer payload; the returned Bundle
                    // carries the purchase screen under "BUY_INTENT".
                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product1_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    // Request code 1001 is the value onActivityResult checks for; the fill-in
                    // intent is empty and all flag arguments are 0.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch(Exception e) {
                    // Any failure above, for example a NullPointerException from a null
                    // Common.mService or an absent BUY_INTENT, is only printed, so the tap has no
                    // visible effect.
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the first button but with product2_sku; this tap overwrites
        // Common.billingCode, so a result from an earlier tap no longer matches.
        vip2TextView.setText(Common.getString("Daily") + " " + Common.product2_price_daily + " " + Common.getString("/ For 6 Months"));
        vip2Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonView) {
                try {
                    int max = 100000;
                    int randomNum = (new Random()).nextInt(max);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + randomNum;
                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product2_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow again with product3_sku and the yearly label.
        vip3TextView.setText(Common.getString("Daily") + " " + Common.product3_price_daily + " " + Common.getString("/ For 1 Year"));
        vip3Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonView) {
                try {
                    int max = 100000;
                    int randomNum = (new Random()).nextInt(max);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + randomNum;
                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product3_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonView) {
                // Closes the screen without changing any stored purchase state.
                finish();
            }
        });
    }

    /**
     * Handles the billing flow's result; another request code, a null data intent or a result code
     * other than RESULT_OK leaves the screen exactly as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && data != null) {
            data.getIntExtra("RESPONSE_CODE", 0);
            // The purchase data is a JSON string, parsed below only when the result is RESULT_OK.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // getString throws JSONException when productId, developerPayload or
                    // purchaseToken is missing, which jumps to the catch at the end and skips
                    // verification and the status flags.
                    final JSONObject jo = new JSONObject(purchaseData);
                    final String product_id = jo.getString("productId");
                    final String developer_payload = jo.getString("developerPayload");
                    final String receipt = jo.getString("purchaseToken");
                    jo.getInt("purchaseTime");

                    Common.log("BUY: " + purchaseData);

                    // Only accept purchases started by this session's buy request
                    if (developer_payload.equals(Common.billingCode)) {
                        // The verification endpoint is the kBaseUrlWeb string resource with
                        // purchaseAndroid.php appended.
                        final String postURL = getResources().getString(R.string.kBaseUrlWeb) + "purchaseAndroid.php";
                        RequestParams params = new RequestParams();
                        // The server receives the app's bundle id and version, the stored user id
                        // and password (empty strings when never saved), the purchased SKU and the
                        // purchase token as receipt.
                        params.put("bundle_id", Common.bundleId);
                        params.put("bundle_version", Common.bundleVersion);
                        params.put("id", Common.settings.getString("profileUserId", ""));
                        params.put("password", Common.settings.getString("profilePassword", ""));
                        params.put("product_id", product_id);
                        params.put("receipt", receipt);
                        Common.log(postURL);
                        // The request runs asynchronously; the handler's callbacks update
                        // profilePaid and the panels once the server answers, after
                        // onActivityResult has already returned.
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        client.post(postURL, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // The reply must be a JSON object with result "success" and a
                                    // content object holding paid and expired; any missing key
                                    // throws into the catch below, which shows the offers panel.
                                    if (response.getString("result").equals("success")) {
                                        // profilePaid is stored from content.paid before expiry is
                                        // checked, so the next onCreate picks its panel from the
                                        // server's paid value even when the receipt is reported
                                        // expired.
                                        Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                        Common.editor.apply();

                                        // expired is compared as the string "1"; any other string
                                        // counts as active and shows the premium panel.
                                        if (response.getJSONObject("content").getString("expired").equals("1")) {
                                            Common.log("Verification EXPIRED");

                                            // The user is told about the expired receipt, and the
                                            // offers stay visible so another plan can be bought.
                                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("You purchase receipt seems to be already expired! Contact us for further informations."), null);

                                            premiumLayout.setVisibility(View.GONE);
                                            notPremiumLayout.setVisibility(View.VISIBLE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        } else {
                                            Common.log("Verification OK");

                                            premiumLayout.setVisibility(View.VISIBLE);
                                            notPremiumLayout.setVisibility(View.GONE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        Common.log("Verification KO");

                                        premiumLayout.setVisibility(View.GONE);
                                        notPremiumLayout.setVisibility(View.VISIBLE);
                                        notReadyLayout.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    // Reached on a JSON error in the reply; profilePaid may
                                    // already be written if only the expired field was missing.
                                    Common.log("Verification KO");
                                    Common.log(postURL + " - ERROR: " + e.toString());

                                    premiumLayout.setVisibility(View.GONE);
                                    notPremiumLayout.setVisibility(View.VISIBLE);
                                    notReadyLayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                // On a failed request profilePaid is left unchanged and the offers
                                // panel is shown.
                                super.onFailure(statusCode, headers, throwable, response);
                                throwable.printStackTrace();

                                premiumLayout.setVisibility(View.GONE);
                                notPremiumLayout.setVisibility(View.VISIBLE);
                                notReadyLayout.setVisibility(View.GONE);
                            }
                        });

                        // These flags are written right after the request is queued and do not
                        // depend on the server's answer; a productId matching none of the three
                        // SKUs writes nothing.
                        if (product_id.equals(getResources().getString(R.string.product1_sku))) {
                            Common.editor.putInt("product1_status", 1);
                            Common.editor.apply();
                        } else if (product_id.equals(getResources().getString(R.string.product2_sku))) {
                            Common.editor.putInt("product2_status", 1);
                            Common.editor.apply();
                        } else if (product_id.equals(getResources().getString(R.string.product3_sku))) {
                            Common.editor.putInt("product3_status", 1);
                            Common.editor.apply();
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error in the purchase data is only printed; no request is sent and
                    // the panels stay as they were.
                    e.printStackTrace();
                }
            }
        }
    }
}
