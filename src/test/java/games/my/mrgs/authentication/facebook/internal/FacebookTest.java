/*
 * Drives the Facebook module through login, user and friend lookups, game requests, credentials,
 * avatars, token refresh and sharing against the facebook service of StandInServer, with the test
 * acting as the browser. start seeds three users, gives fb-1 the friends fb-2 and fb-3, signs fb-1
 * in, starts the app with CONFIG and registers a Custom Tabs service so the module takes the
 * browser flow. browse then fetches the page the module opened and feeds its redirect back in.
 * Callbacks only append strings to answers, and next waits for and removes the oldest one, so each
 * assertion takes the answers in arrival order.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.ShareController;
import games.my.mrgs.internal.MRGSTransferManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FacebookService;
import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Enables the Facebook integration with an app id; shareReportsTheReceiversOrTheCancel passes
     * the same id to ShareController.
     */
    private static final String CONFIG = "{\"integrations\":{\"Facebook\":{\"enable\":true,\"appId\":\"5550101\"}}}";
    /**
     * Callbacks may arrive on other threads while next polls, hence a copy-on-write list.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final MRGSLoginCallback login = new MRGSLoginCallback() {
        @Override public void onSuccess(MRGSCredentials c) { answers.add("login " + c.getUserId() + " " + c.getUser().getDisplayName()); }
        @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
    };
    private final MRGSSocial.FriendsCallback users = new MRGSSocial.FriendsCallback() {
        // Ids are joined with commas in the order the callback lists them; an empty list gives
        // "users " with nothing after it.
        @Override public void onSuccess(List<MRGSUser> list) { answers.add("users " + list.stream().map(MRGSUser::getUserId).reduce((a, b) -> a + "," + b).orElse("")); }
        @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
    };

    /**
     * Waits through AppRun.waitFor until some callback has answered, then takes the oldest answer,
     * so answers are checked in the order they came.
     */
    private String next() {
        AppRun.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private static Activity start() {
        final FacebookService facebook = StandInServer.get().facebook;
        facebook.addUser("fb-1", "Nova", "Star");
        facebook.addUser("fb-2", "Vega", "Lyra");
        facebook.addUser("fb-3", "Rigel", "Orion");
        facebook.setFriends("fb-1", "fb-2", "fb-3");
        facebook.signIn("fb-1");
        // 60L * 24 * 3600 = 5184000. This long lifetime is set against the 120 that the refresh
        // test uses to make a token due for refresh.
        facebook.setTokenLifetime(60L * 24 * 3600);
        final Activity activity = AppRun.startWithConfig(CONFIG).get();
        // the device's browser shows Custom Tabs
        final ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.android.chrome";
        browser.serviceInfo.name = "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService";
        // Without a resolvable CustomTabsService the login fails with the no-browser error that
        // loginErrors checks.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService"), browser);
        return activity;
    }

    /** Plays the browser: opens the dialog the app opened in a Custom Tab and hands its redirect back. */
    private static String browse(Activity activity) throws Exception {
        // The module's started activity is the host intent for CustomTabMainActivity. Building
        // that activity makes it start the dialog URL, which is read from its own next started
        // activity.
        final Intent host = shadowOf(activity).getNextStartedActivity();
        final CustomTabMainActivity main = Robolectric.buildActivity(CustomTabMainActivity.class, host).setup().get();
        final String page = shadowOf(main).getNextStartedActivity().getDataString();
        // Redirects are not followed, so the 302 Location can be handed to a second
        // CustomTabMainActivity as an ACTION_VIEW intent, which carries the result back to the
        // module. The page URL is returned so callers can check its query.
        final HttpURLConnection browser = (HttpURLConnection) new URL(page).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Robolectric.buildActivity(CustomTabMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))).setup();
        return page;
    }

    @Test
    public void loginUserFriendsAndLogout() throws Exception {
        final Activity activity = start();
        final MRGSFacebook facebook = MRGSFacebook.getInstance();
        // The wrapper's base field holds the mobile implementation once a Custom Tabs browser is
        // available.
        assertTrue(AppRun.get(facebook, "base") instanceof FacebookMobile);

        facebook.login(activity, List.of("email"), login);
        // The requested permissions reach the dialog URL as its scope parameter.
        assertTrue(browse(activity).contains("scope=email"));
        assertEquals("login fb-1 Nova Star", next());
        assertTrue(facebook.isLoggedIn());
        // users by id come from the friends, which need the user_friends permission, asked for on the way
        facebook.getUsersWithId(List.of("fb-3", "absent", "fb-2"), users);
        browse(activity);
        assertEquals("users fb-3,fb-2", next());
        facebook.getUserWithId("fb-2", new MRGSAuthentication.UserCallback() {
            @Override public void onSuccess(MRGSUser user) { answers.add(user.getFullName() + " " + user.getBirthDate() + " " + user.getAvatarUrl()); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        // Full name, birth date and a Graph picture URL built from the id are what the service
        // returns for fb-2.
        assertEquals("Vega Lyra 04/12/1990 https://graph.facebook.com/v19.0/fb-2/picture", next());
        facebook.getFriends(users);
        // getFriends lists friends in the order setFriends gave them, not the order of the earlier
        // lookup.
        assertEquals("users fb-2,fb-3", next());

        facebook.logout();
        assertFalse(facebook.isLoggedIn());
        // After logout, calls fail with the not-logged-in error instead of opening a page.
        facebook.getFriends(users);
        assertEquals("error User is not logged in.", next());
    }

    @Test
    public void loginErrors() {
        AppRun.startWithConfig(CONFIG);
        // start() is not used here, so no Custom Tabs service exists and login fails before any
        // page opens.
        MRGSFacebook.getInstance().login((Activity) MRGService.getInstance().getCurrentActivity(), login);
        assertEquals("error No browser to open the login page.", next());
        final ActivityController<StartActivity> app = AppRun.start();
        // With the only activity destroyed, the login overload without an activity has nothing to
        // open the dialog from.
        app.pause().stop().destroy();
        MRGSFacebook.getInstance().login(login);
        assertEquals("error No activity attached", next());
    }

    @Test
    public void gameRequestsAvatarAndCredentials() throws Exception {
        final Activity activity = start();
        final MRGSFacebook facebook = MRGSFacebook.getInstance();
        facebook.login(activity, login);
        browse(activity);
        next();
        // A GET message with action credentialsProbe goes through the transfer buffer so the test
        // can read what the transfer layer attaches. Its social_credentials must hold network fb
        // and the wrapper's current token.
        final MRGSMap message = new MRGSMap().addObject("GET", new MRGSMap("action", "credentialsProbe"));
        MRGSTransferManager.addToSendingBuffer(message);
        AppRun.waitFor(() -> !StandInServer.get().transfers("credentialsProbe").isEmpty());
        final JSONArray credentials = StandInServer.get().transfers("credentialsProbe").get(0).json().getJSONArray("social_credentials");
        assertEquals("fb", credentials.getJSONObject(0).getString("network"));
        assertEquals(((FacebookWrapper) facebook).getAccessToken().getAccessToken(), credentials.getJSONObject(0).getString("token"));

        facebook.sendGameRequest("Join the fleet", "Sector 7 needs you", false, List.of("fb-2"), new MRGSSocial.GameRequestResultCallback() {
            @Override public void onSuccess(List<String> receivers) { answers.add("sent " + receivers); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        // Title and message are percent-encoded into the dialog URL, and the receivers go in as
        // to.
        assertTrue(browse(activity).contains("title=Join%20the%20fleet&message=Sector%207%20needs%20you&to=fb-2"));
        assertEquals("sent [fb-2]", next());

        // The user is parsed from an id alone when a token is held, otherwise null. The bitmap
        // must come back at the requested 40 by 30.
        facebook.getUserAvatar(((FacebookMobile) AppRun.get(facebook, "base")).getAccessToken() != null
                ? FacebookUtils.parseUser(new MRGSMap("id", "fb-2"), false) : null, 40, 30, new MRGSAvatarCallback() {
            @Override public void onSuccess(android.graphics.Bitmap bitmap) { answers.add("avatar " + bitmap.getWidth() + "x" + bitmap.getHeight()); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        assertEquals("avatar 40x30", next());

        // the receiver sees the request and deletes it
        facebook.logout();
        // Signing fb-2 in on the service and logging in again lets the same module see the request
        // from the receiver's side.
        StandInServer.get().facebook.signIn("fb-2");
        facebook.login(activity, login);
        browse(activity);
        assertEquals("login fb-2 Vega Lyra", next());
        final MRGSSocial.GameRequestCallback requests = new MRGSSocial.GameRequestCallback() {
            @Override public void onSuccess(MRGSList list) { answers.add("requests " + list.size() + (list.isEmpty() ? "" : " " + ((MRGSMap) list.get(0)).get("id"))); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        };
        facebook.getGameRequests(requests);
        final String received = next();
        // Request ids start with req-. The id is cut from the answer after its fixed prefix and
        // passed to deleteGameRequest.
        assertTrue(received, received.startsWith("requests 1 req-"));
        facebook.deleteGameRequest(received.substring("requests 1 ".length()), new MRGSSocial.GameRequestDeleteCallback() {
            @Override public void onSuccess() { answers.add("deleted"); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        assertEquals("deleted", next());
        facebook.getGameRequests(requests);
        assertEquals("requests 0", next());
    }

    @Test
    public void anAlmostExpiredTokenIsRefreshedOnceAndSaved() throws Exception {
        final Activity activity = start();
        // The login token is issued with a lifetime of 120, short enough that the next
        // getAccessToken call refreshes it.
        StandInServer.get().facebook.setTokenLifetime(120);
        final MRGSFacebook facebook = MRGSFacebook.getInstance();
        final List<String> logouts = new CopyOnWriteArrayList<>();
        facebook.setOnExternalLogoutListener(logouts::add);
        facebook.login(activity, login);
        browse(activity);
        next();
        final String before = ((FacebookWrapper) facebook).getAccessToken().getAccessToken();
        // The refreshed token gets the long lifetime, so it is not due for refresh again.
        StandInServer.get().facebook.setTokenLifetime(60L * 24 * 3600);
        // Counting oauth/access_token requests before and after shows that two overlapping
        // getAccessToken calls share one refresh: the count is asked + 1, not asked + 2, and both
        // callbacks get the same new token.
        final long asked = StandInServer.get().requests().stream().filter(r -> r.path.endsWith("oauth/access_token")).count();
        facebook.getAccessToken((token, error) -> answers.add(token.getAccessToken()));
        facebook.getAccessToken((token, error) -> answers.add(token.getAccessToken()));
        final String refreshed = next();
        assertEquals(refreshed, next());
        assertNotEquals(before, refreshed);
        assertEquals(asked + 1, StandInServer.get().requests().stream().filter(r -> r.path.endsWith("oauth/access_token")).count());
        // A new start must load the refreshed token, not the one from login, so the refresh was
        // saved.
        final Activity restarted = AppRun.start().get();
        assertEquals(refreshed, ((FacebookWrapper) MRGSFacebook.getInstance()).getAccessToken().getAccessToken());

        // a refresh the server refuses ends the session as an external logout
        StandInServer.get().facebook.setTokenLifetime(120);
        MRGSFacebook.getInstance().login(restarted, login);
        browse(restarted);
        next();
        // With tokens revoked the refresh is refused. The callback gets an error, the module
        // reports logged out, and the external logout listener receives facebook.
        StandInServer.get().facebook.revokeTokens();
        MRGSFacebook.getInstance().setOnExternalLogoutListener(logouts::add);
        MRGSFacebook.getInstance().getAccessToken((token, error) -> answers.add("refresh " + error.getErrorText()));
        AppRun.waitFor(() -> answers.stream().anyMatch(a -> a.startsWith("refresh ")));
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
        assertTrue(logouts.contains("facebook"));
    }

    @Test
    public void shareReportsTheReceiversOrTheCancel() throws Exception {
        final Activity activity = start();
        final MRGSSocial.ShareCallback share = new MRGSSocial.ShareCallback() {
            @Override public void onSuccess() { answers.add("shared"); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        };
        // Sharing also goes through CustomTabMainActivity, but here its WebView, the first child
        // of the content view, loads the dialog. The redirect is offered to its WebViewClient,
        // which must claim it, report success and finish the activity.
        ShareController.shareWithChromeTabs(activity, "5550101", share);
        ActivityController<CustomTabMainActivity> dialog = Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        final WebView webView = (WebView) ((android.view.ViewGroup) dialog.get().findViewById(android.R.id.content)).getChildAt(0);
        final HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, browser.getHeaderField("Location")));
        assertEquals("shared", next());
        assertTrue(dialog.get().isFinishing());
        // One share gives exactly one answer.
        assertTrue(answers.isEmpty());

        ShareController.shareWithChromeTabs(activity, "5550101", share);
        dialog = Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Leaving the dialog by back press, with no redirect, reports the cancel error.
        dialog.get().onBackPressed();
        assertEquals("error User canceled.", next());
    }
}
