/*
 * Shows an Okta sign-in page in a WebView for the email passed in the launching intent, then
 * returns to the caller. When a page navigates to the app's custom scheme, the full redirect URL
 * goes back under the "extras" key with RESULT_OK, and pressing back returns RESULT_CANCELED. The
 * WebView client's page start and finish events show a progress bar and block touches during each
 * load.
 */
package com.pelrinex.print.oauth.okta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrinex.print.R;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Authentication Process is executed inside this activity
 */
public class OktaAuthenticationActivity extends AppCompatActivity {

    private WebView webView;
    private DarkBackgroundProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews, because findViewById returns null until it is.
        setContentView(R.layout.activity_okta);

        bindViews();

        // The email under the "extras" key is required, and the activity throws during creation
        // without it.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("extras")) {
            throw new IllegalArgumentException("Intent should include User Email");
        }

        String email = getIntent().getExtras().getString("extras");
        String url = null;

        try {
            // The email is URL-encoded so characters such as + or @ stay inside a single query
            // value.
            url = "https://dashboard.example/oktamobile?email=" + URLEncoder.encode(email, "UTF-8") + "&scheme=exampleapp2://";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtils.log(Log.ERROR, getClass().getSimpleName(), "Exception thrown while encoding email: " + email);
        }

        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Okta WebView URL : " + url);

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        cancelLogin();
    }

    private void cancelLogin() {
        // Sends no data back, so the caller gets a cancellation with a null intent.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    private void bindViews() {
        loadingBar = (DarkBackgroundProgressBar) findViewById(R.id.loadingBar);
        webView = (WebView) findViewById(R.id.mWebView);

        configureWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new OktaWebViewClient());
    }

    /**
     * Called with true when a page starts and false when it finishes, keeping the progress bar and
     * the touch blocker in step.
     */
    private void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Swallow touches while a page is loading
        webView.setOnTouchListener(loading ? (v, event) -> true : null);
    }

    private class OktaWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A redirect to the app scheme ends the activity instead of loading the URL. Returning
            // true stops the WebView from opening that URL, and returning false lets ordinary
            // pages load in place.
            if (url != null && url.startsWith("exampleapp2://")) {
                Intent intent = new Intent();
                intent.putExtra("extras", url);

                setResult(Activity.RESULT_OK, intent);

                finish();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setLoading(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoading(true);
        }
    }
    
}
