/*
 * Shows the login page in a WebView with JavaScript enabled and offers each navigation to
 * MyGamesLoginController.onRedirect. A recognised redirect closes the activity. A close without
 * one tells the controller to cancel the login.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The MyGames login page in the app; it closes on the login's redirect, and closing it otherwise
 * cancels the login.
 */
public class MyGamesWebViewActivity extends Activity {
    static final String EXTRA_URL = "url";
    /**
     * Set once the redirect is handled, so onDestroy does not cancel a login that has already
     * ended.
     */
    private boolean redirected;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the login's redirect is taken over; every other URL returns false and the
                // WebView loads it itself.
                if (MyGamesLoginController.onRedirect(url)) {
                    redirected = true;
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells a real close apart from a destroy the system makes to recreate the
        // activity, so a rotation does not cancel the login.
        if (!redirected && isFinishing()) {
            MyGamesLoginController.onClosed();
        }
        super.onDestroy();
    }
}
