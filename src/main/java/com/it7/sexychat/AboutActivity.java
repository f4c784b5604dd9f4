/*
 * Shows a web page inside a WebView under a translated title, with a close button that finishes
 * the activity. onCreate builds a Common helper for this screen, installs a WebViewClient, starts
 * loading the page with the device language and the app name as query parameters, and then shows
 * the progress dialog. The client hides that dialog when the page finishes or when the main frame
 * fails, and a failure also shows its description in a short toast.
 */
package com.it7.sexychat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity {

    private WebView mWebview ;

    /**
     * Holds this activity so the anonymous client below can pass it as the Context for the toast.
     */
    private Activity mActivity;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mActivity = this;

        // The Common instance is not kept; only its static helpers are used after this.
        new Common(AboutActivity.this, this);

        mWebview  = (WebView) findViewById ( R.id.webview );

        closeButton = (Button) findViewById(R.id.close_button);
        TextView title_textview = (TextView) findViewById(R.id.title_textview);
        title_textview.setText(Common.getString("About"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings webSettings = mWebview .getSettings();
        // JavaScript is turned on so the loaded page's scripts can run.
        webSettings.setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Common.hideProgressDialog();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Common.hideProgressDialog();
                Toast.makeText(mActivity, description, Toast.LENGTH_SHORT).show();
            }
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only the page itself counts: a failed image, script or icon leaves the dialog and
                // shows no toast. This overload hides the dialog and then passes its values to the
                // older overload, which hides it again and shows the toast.
                if (!req.isForMainFrame()) return;
                Common.hideProgressDialog();
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }


        });

        // Language code of the current locale, for example "en", which becomes the lang parameter.
        String currentLanguage = mActivity.getResources().getConfiguration().locale.getLanguage();

        mWebview .loadUrl("https://www.chatsite.example/omegle/about.php?lang=" + currentLanguage + "&name=" + getResources().getString(R.string.app_name));

        // The client's callbacks arrive later on the UI thread, so showing the dialog after
        // starting the load still comes before any hide.
        Common.showProgressDialog(mActivity);

    }

    /**
     * Both lifecycle overrides only defer to the superclass, because this screen has no state to
     * pause or resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
