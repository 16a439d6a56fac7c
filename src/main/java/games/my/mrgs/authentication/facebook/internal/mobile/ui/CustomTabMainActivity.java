/*
 * Runs in two roles. Started by openInTab, it launches the browser tab and treats its own later
 * resume as a return without an answer. Started by the browser with an ACTION_VIEW redirect, it
 * hands the URL to the pending Redirect whose prefix matches and finishes at once. The single
 * static pending Redirect is shared by those separate instances: openInTab sets it and take clears
 * it, so each dialog gets at most one onRedirect or onCanceled.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * Hosts Facebook's dialogs. Login and game requests open in the browser's Custom Tab and come
 * back through the "fb{appId}://authorize" redirect, which this activity also receives; coming
 * back without it cancels. The share dialog is shown in a web view driven by ShareController.
 */
public class CustomTabMainActivity extends Activity implements WebViewInterface {
    private static final String DIALOG_TYPE = "DIALOG_TYPE";
    private static final String TYPE_TAB = "TAB";
    private static final String TYPE_SHARE = "SHARE";
    private static final String EXTRA_URL = "url";

    /**
     * What the app waits for from a dialog in the browser.
     */
    interface Redirect {
        String prefix();

        void onRedirect(String url);

        void onCanceled();
    }

    /**
     * Shared by the tab instance and the redirect instance, which are different activities;
     * openInTab and take read and write it under the class lock.
     */
    private static Redirect pending;
    private ShareController shareController;
    /**
     * False on the first onResume, which comes right after onCreate launched the tab, so a later
     * onResume means the user came back from the browser.
     */
    private boolean tabOpened;

    public static Intent newIntent(Activity activity, Bundle params) {
        return new Intent(activity, CustomTabMainActivity.class).putExtras(params);
    }

    static synchronized void openInTab(Activity activity, String url, Redirect redirect) {
        // Only one dialog can wait at a time: starting a new one cancels the old one, so the old
        // callback still gets an answer.
        if (pending != null) {
            pending.onCanceled();
        }
        pending = redirect;
        activity.startActivity(new Intent(activity, CustomTabMainActivity.class).putExtra(DIALOG_TYPE, TYPE_TAB).putExtra(EXTRA_URL, url));
    }

    /**
     * Reading and clearing under one lock means the redirect path and the cancel path cannot both
     * answer the same Redirect.
     */
    private static synchronized Redirect take() {
        final Redirect redirect = pending;
        pending = null;
        return redirect;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri data = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null) {
            final Redirect redirect = pending;
            // A redirect that doesn't start with the pending prefix is ignored and leaves the
            // waiting dialog in place; the activity closes either way.
            if (redirect != null && data.toString().startsWith(redirect.prefix())) {
                take().onRedirect(data.toString());
            }
            finish();
            return;
        }
        if (TYPE_SHARE.equals(getIntent().getStringExtra(DIALOG_TYPE))) {
            // Copies the extras so that saved state can override them without changing the intent.
            final Bundle params = new Bundle(getIntent().getExtras());
            if (savedInstanceState != null) {
                params.putAll(savedInstanceState);
            }
            shareController = new ShareController(this, params);
            final WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shareController.shouldOverrideUrlLoading(url);
                }
            });
            setContentView(webView);
            webView.loadUrl(shareController.getUrl());
        } else if (savedInstanceState == null) {
            final Intent tab = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
            final Bundle session = new Bundle();
            // The Custom Tabs session extra, even with a null binder, makes a supporting browser
            // open the URL as a Custom Tab rather than as a normal page.
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            tab.putExtras(session);
            startActivity(tab);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the browser without the redirect: the dialog was closed.
        if (TYPE_TAB.equals(getIntent().getStringExtra(DIALOG_TYPE)) && tabOpened) {
            final Redirect redirect = take();
            if (redirect != null) {
                redirect.onCanceled();
            }
            finish();
        }
        // Set after the check, so the first resume, which follows the launch of the tab, never
        // cancels.
        tabOpened = true;
    }

    @Override
    public void onBackPressed() {
        if (shareController != null) {
            // In the share web view, Back first goes through ShareController.dismiss and then
            // closes the activity.
            shareController.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shareController != null) {
            shareController.saveStateToBundle(outState);
        }
    }

    @Override
    public void dismiss() {
        finish();
    }
}
