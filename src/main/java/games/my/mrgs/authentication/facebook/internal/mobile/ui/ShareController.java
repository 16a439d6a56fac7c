/*
 * Runs a Facebook share dialog in a web view and reports its outcome to a caller's callback
 * through a ResultReceiver. shareWithChromeTabs puts the app id, a ShareResultReceiver wrapping
 * the callback, and the dialog type into a Bundle, then starts the activity built by
 * CustomTabMainActivity.newIntent. The constructor reads the same keys from a Bundle to build the
 * dialog URL and the redirect address. Each URL the web view loads is checked against that
 * redirect address. On a match, the "to" list or an error is sent to the receiver, which calls the
 * callback on the main thread, and the view is dismissed.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {
    /**
     * Result code shared by sendResultToReceiver and ShareResultReceiver. The receiver ignores
     * results that carry any other code.
     */
    private static final int WEB_VIEW_RESULT = 1233123;
    private static final String RESULT_RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    private static final String RESPONSE_ERROR = "RESPONSE_ERROR";

    /**
     * Filled with the app id, the URL-encoded redirect address and the URL-encoded link, then
     * appended to the dialog base URL.
     */
    private static final String SHARE_PATH = "send?app_id=%s&redirect_uri=%s&display=popup&link=%s";
    private final ResultReceiver resultReceiver;
    private final String requestUrl;
    private final String callbackUrl;
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;

    /**
     * Expects params to hold "facebook_app_id" and a ResultReceiver under RESULT_RECEIVER_KEY,
     * which are the keys createShareIntent writes.
     */
    ShareController(WebViewInterface wvi, Bundle params) {
        webViewFragmentWeakReference = new WeakReference<>(wvi);
        String appId = params.getString("facebook_app_id");
        callbackUrl = FacebookUtils.getRedirectUrl(appId);
        requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US, SHARE_PATH, appId,
                Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://share.example"));
        resultReceiver = params.getParcelable(RESULT_RECEIVER_KEY);

    }

    /**
     * The web view is held only weakly, so if it has already been collected this does nothing.
     */
    private void close() {
        WebViewInterface wvi = webViewFragmentWeakReference.get();
        if (null != wvi) {
            wvi.dismiss();
        }
    }

    private static Intent createShareIntent(Activity activity, String appId, MRGSSocial.ShareCallback callback) {
        Bundle params = new Bundle();
        params.putString("facebook_app_id", appId);
        params.putParcelable(RESULT_RECEIVER_KEY, new ShareResultReceiver(callback));
        params.putString("DIALOG_TYPE", "SHARE");
        return CustomTabMainActivity.newIntent(activity, params);
    }

    /**
     * Either argument may be null. ShareResultReceiver decides success only by whether
     * RESPONSE_ERROR is present and never reads the list.
     */
    private void sendResultToReceiver(ArrayList<String> response, MRGSError error) {
        Bundle resultData = new Bundle();
        if (error != null) {
            resultData.putParcelable(RESPONSE_ERROR, error);
        }
        if (response != null) {
            resultData.putStringArrayList(RESPONSE_KEY, response);
        }
        resultReceiver.send(WEB_VIEW_RESULT, resultData);
    }

    public static void shareWithChromeTabs(Activity activity, String appId, MRGSSocial.ShareCallback callback) {
        activity.startActivity(createShareIntent(activity, appId, callback));
    }

    /**
     * Success depends only on a "to" string list in the parsed redirect URI. Without it the pair
     * holds a null list and an API error.
     */
    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String responseUrl) {
        Bundle res = Utility.parseResponseUri(responseUrl);
        ArrayList<String> to = res.getStringArrayList("to");
        if (to != null) {
            return new MRGSPair<>(to, null);
        }
        return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
    }

    /**
     * Reports a cancellation error with no user list.
     */
    @Override
    public void dismiss() {
        sendResultToReceiver(null, AuthErrors.canceled());
    }

    @Override
    public String getUrl() {
        return new StringBuilder(requestUrl).toString();
    }

    /**
     * Stores the receiver and the dialog type under the keys createShareIntent uses. The app id is
     * not written here.
     */
    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        outState.putString("DIALOG_TYPE", "SHARE");
    }

    /**
     * A URL that starts with the redirect address ends the dialog: its result is parsed and sent,
     * the view is closed, and true stops the web view from loading it. Any other URL returns false
     * and loads normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(url);
            sendResultToReceiver(response.first, response.second);
            close();
            return true;
        }
        return false;
    }

    /**
     * Turns the Bundle from sendResultToReceiver into a ShareCallback call. The Handler on the
     * main looper makes onReceiveResult run on the main thread.
     */
    private static class ShareResultReceiver extends ResultReceiver {
        private final MRGSSocial.ShareCallback callback;

        ShareResultReceiver(MRGSSocial.ShareCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == WEB_VIEW_RESULT) {
                MRGSError error = resultData.getParcelable(RESPONSE_ERROR);
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }
}
