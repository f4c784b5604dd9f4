/*
 * Presents three choices: log in, sign up and close, with labels passed through Common.getString.
 * Log in and sign up each start their screen and then finish this one, so Back does not return
 * here. Close only finishes.
 */
package com.it7.sexychat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The choice between logging in (LoginDoActivity) and signing up (ProfileActivity, which registers
 * while the user is not logged in). Either choice closes this screen.
 */
public class LoginActivity extends AppCompatActivity {

    private Button loginButton, signupButton, closeButton;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        loginButton = findViewById(R.id.login_button);
        signupButton = findViewById(R.id.signup_button);
        closeButton = findViewById(R.id.close_button);

        titleTextView = findViewById(R.id.title_textview);

        // Refreshes Common's static context, activity and preferences for this screen before any
        // button can be pressed.
        new Common(this,this);

        titleTextView.setText(Common.getString("Login / Sign up"));
        loginButton.setText(Common.getString("Log In"));
        signupButton.setText(Common.getString("Sign up"));

        loginButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The intent only names the target class, so the base context is enough to build
                // it.
                Intent loginDoActivityIntent = new Intent(getBaseContext(), LoginDoActivity.class);
                startActivity(loginDoActivityIntent);
                finish();
            }
        });

        signupButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent profileActivityIntent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(profileActivityIntent);
                finish();
            }
        });

        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
