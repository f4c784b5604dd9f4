/*
 * Displays a ban notice and has no logic beyond setting text. onCreate inflates the layout and
 * fills its title, subtitle and description views with strings passed through Common.getString,
 * each keyed by its English wording.
 */
package com.it7.sexychat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class BannedActivity extends AppCompatActivity {

    private TextView titleTextView, subtitleTextView, descriptionTextView;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        titleTextView = (TextView) findViewById(R.id.title_textview);
        subtitleTextView = (TextView) findViewById(R.id.subtitle_textview);
        descriptionTextView = (TextView) findViewById(R.id.description_textview);

        // No Common instance is created in this activity, so the text comes from the static lookup
        // alone.
        titleTextView.setText(Common.getString("You have been banned"));
        subtitleTextView.setText(Common.getString("Account banned"));
        descriptionTextView.setText(Common.getString("Your account has been permanently banned. For further informations contact us at info@aladdinapp.com"));

    }
}
