/*
 * Drives the MyGames login module end to end under Robolectric. Each test starts the app through
 * AppRun with a config that enables the integration, calls MRGSMyGames, and checks what its
 * callbacks report. The login tests take the authorize page address that the app hands to
 * MyGamesWebViewActivity, read the account service's 302 redirect, and feed that redirect to the
 * activity's WebViewClient, which finishes the login. Every callback appends one text line to a
 * shared answers list, and next() drains that list in arrival order, so a test must consume each
 * result before it asserts on the following one. Refresh calls are counted from StandInServer's
 * request log.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesWebViewActivity;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
    /**
     * CLIENT is embedded in CONFIG, is expected as client_id in the authorize URL, and is what the
     * integration report test registers with the server.
     */
    private static final String CLIENT = "sj-mygames-client";
    /**
     * This JSON enables the MyGames integration with CLIENT as its id. With it, startWithConfig
     * yields a wrapper whose base is MyGamesImpl.
     */
    private static final String CONFIG = "{\"integrations\":{\"MyGames\":{\"enable\":true,\"clientId\":\"" + CLIENT + "\"}}}";
    /**
     * Copy-on-write because callbacks may run off the test thread. next() removes from the head,
     * so the entries act as a first-in, first-out queue.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Each outcome becomes a single string, so one assertEquals checks a whole result, for example
     * "login mg-7 Nova" or "error 3 User canceled.".
     */
    private final MRGSLoginCallback login = new MRGSLoginCallback() {
        @Override public void onSuccess(MRGSCredentials c) { answers.add("login " + c.getUserId() + " " + c.getUser().getNickName()); }
        @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorCode() + " " + e.getErrorText()); }
    };

    /**
     * Waits through AppRun.waitFor until at least one line is present, then removes and returns
     * the oldest. Two calls in a row therefore return two results in the order they were added.
     */
    private String next() {
        AppRun.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    /** Plays the browser: opens the login page the app shows and hands its redirect back to the app. */
    private static String logInThroughThePage(Activity activity) throws Exception {
        // The login call has started one activity whose intent carries the page address in the
        // "url" extra. The same intent is reused below to build the web view activity.
        final Intent page = shadowOf(activity).getNextStartedActivity();
        final String url = page.getStringExtra("url");
        final HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // directly.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        final String redirect = browser.getHeaderField("Location");
        // setup() takes the activity through create, start and resume, so its content view, which
        // holds the WebView, exists.
        final MyGamesWebViewActivity view = Robolectric.buildActivity(MyGamesWebViewActivity.class, page).setup().get();
        // The WebView is taken as the first child of the content frame.
        final WebView webView = (WebView) ((android.view.ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        // Handing the redirect to shouldOverrideUrlLoading plays the navigation. A result of true
        // means the client intercepted the address instead of loading it, and that is where the
        // login completes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // The authorize URL is returned so that callers can check its query.
        return url;
    }

    /**
     * Counts only token requests whose grant_type is refresh_token, so the initial code exchange
     * at login is not counted. Callers compare the count before and after an action.
     */
    private static int refreshes() {
        return (int) StandInServer.get().requests().stream()
                .filter(r -> r.path.equals("/oauth2/token") && r.json().optString("grant_type").equals("refresh_token")).count();
    }

    @Test
    public void aPlayerLogsInStaysLoggedInAndLogsOut() throws Exception {
        StandInServer.get().signInMyGames("mg-7", "Nova");
        // A lifetime of 3600 is far above the 60 that the refresh test uses to make a token count
        // as nearly expired.
        StandInServer.get().setMyGamesTokenLifetime(3600);
        final Activity activity = AppRun.startWithConfig(CONFIG).get();
        final MRGSMyGames myGames = MRGSMyGames.getInstance();
        // AppRun.get reads the wrapper's "base" field. Enabling the integration in CONFIG makes
        // that field a MyGamesImpl.
        assertTrue(AppRun.get(myGames, "base") instanceof MyGamesImpl);
        assertEquals("https://account.my.games/oauth2/", ((MyGamesWrapper) myGames).getHost());

        myGames.login(activity, login);
        final String page = logInThroughThePage(activity);
        assertEquals("login mg-7 Nova", next());
        // The URL asks for response_type=code and carries CLIENT as client_id, which shows that
        // the config's id reaches the page.
        assertTrue(page.startsWith("https://account.my.games/oauth2/authorize?response_type=code&client_id=" + CLIENT));
        assertTrue(myGames.isLoggedIn());
        // This callback is reused after the restart, so the same "mygames:mg-7" social and user
        // pair is expected both before and after.
        final games.my.mrgs.authentication.MRGSAuthentication.UserCallback currentUser = new games.my.mrgs.authentication.MRGSAuthentication.UserCallback() {
            @Override public void onSuccess(games.my.mrgs.authentication.MRGSUser user) { answers.add("user " + user.getSocialId() + ":" + user.getUserId()); }
            @Override public void onError(MRGSError error) { answers.add("error"); }
        };
        myGames.getCurrentUser(currentUser);
        assertEquals("user mygames:mg-7", next());
        // The avatar request for a MyGames user answers through onError with a fixed text,
        // whatever size is asked for here.
        myGames.getUserAvatar(games.my.mrgs.authentication.internal.AuthUser.builder("mg-7", "mygames").build(), 0, 0,
                new games.my.mrgs.authentication.MRGSAvatarCallback() {
                    @Override public void onSuccess(android.graphics.Bitmap bitmap) { answers.add("avatar"); }
                    @Override public void onError(MRGSError error) { answers.add("avatar " + error.getErrorText()); }
                });
        assertEquals("avatar Avatar not supported for MyGames login.", next());

        // the next start of the app finds the session saved
        AppRun.start();
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        MRGSMyGames.getInstance().getCurrentUser(currentUser);
        assertEquals("user mygames:mg-7", next());
        // Logout also clears the saved session: the following start still reports the player as
        // logged out.
        MRGSMyGames.getInstance().logout();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        AppRun.start();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void anAlmostExpiredTokenIsRefreshedOnceForAllWaiters() throws Exception {
        StandInServer.get().signInMyGames("mg-8", "Vega");
        // A lifetime of 60 makes the new token count as nearly expired, so the next getAccessToken
        // call refreshes it.
        StandInServer.get().setMyGamesTokenLifetime(60);
        final ActivityController<StartActivity> app = AppRun.startWithConfig(CONFIG);
        final MRGSMyGames myGames = MRGSMyGames.getInstance();
        final List<String> externalLogouts = new CopyOnWriteArrayList<>();
        // The listener receives the network name when the SDK itself ends the session. A failure
        // that keeps the session adds nothing to the list.
        myGames.setOnExternalLogoutListener(externalLogouts::add);
        // This overload takes no activity, so the page is read from the app's StartActivity.
        myGames.login(login);
        logInThroughThePage(app.get());
        assertEquals("login mg-8 Vega", next());

        // The token held before any refresh, read through the wrapper.
        final String before = ((MyGamesWrapper) myGames).getAccessToken().getAccessToken();
        final int refreshed = refreshes();
        // Two requests are made before either one is answered. Both receive the same new token and
        // the server sees exactly one more refresh, so concurrent callers share a single refresh.
        myGames.getAccessToken((token, error) -> answers.add("token " + token.getAccessToken()));
        myGames.getAccessToken((token, error) -> answers.add("token " + token.getAccessToken()));
        final String first = next();
        assertEquals(first, next());
        assertFalse(first.equals("token " + before));
        assertEquals(refreshed + 1, refreshes());

        // no network: the session stays
        final ConnectivityManager connectivity = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the refresh fail with error code 4 while the session
        // stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        myGames.getAccessToken((token, error) -> answers.add("token " + error.getErrorCode()));
        assertEquals("token 4", next());
        assertTrue(myGames.isLoggedIn());

        // the account service refuses the refresh token: the player is logged out
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After revocation the server refuses the refresh token. Its invalid_grant text reaches
        // the callback, the session ends, and the external logout listener hears "mygames" exactly
        // once.
        StandInServer.get().revokeMyGamesTokens();
        myGames.getAccessToken((token, error) -> answers.add("token " + error.getErrorText()));
        assertEquals("token invalid_grant", next());
        assertFalse(myGames.isLoggedIn());
        assertEquals(List.of("mygames"), externalLogouts);
    }

    @Test
    public void loginPageOptionsLocaleAndCancel() throws Exception {
        final Activity activity = AppRun.startWithConfig(CONFIG).get();
        final MRGSMyGames myGames = MRGSMyGames.getInstance();
        // Each option appears in the authorize query. The primary network becomes
        // show_auth_button, the excluded networks are comma-joined and URL-encoded as
        // signup_exclude ("ok%2Cfb"), and brand hiding becomes hide_brand=1.
        myGames.setPrimaryNetwork("vk");
        myGames.setExcludedNetworks(List.of("ok", "fb"));
        myGames.setHideBrandOccurrences(true);
        ((MyGamesWrapper) myGames).setLocalisationEnabled(true);
        final Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            myGames.login(activity, login);
        } finally {
            Locale.setDefault(locale);
        }
        // The URL is read straight from the intent, with no page round-trip, because only its
        // query matters here.
        final Intent page = shadowOf(activity).getNextStartedActivity();
        final String url = page.getStringExtra("url");
        assertTrue(url, url.contains("&lang=de_DE&show_auth_button=vk&signup_exclude=ok%2Cfb&hide_brand=1"));

        // closing the page cancels the login
        final ActivityController<MyGamesWebViewActivity> view = Robolectric.buildActivity(MyGamesWebViewActivity.class, page).setup();
        // Finishing and destroying the activity without any redirect reaches the login callback as
        // error 3, "User canceled.".
        view.get().finish();
        view.pause().stop().destroy();
        assertEquals("error 3 User canceled.", next());
    }

    @Test
    public void theHostFollowsTheParams() {
        AppRun.start();
        // MyGamesImpl reads the params when it is constructed, so a new instance follows each
        // setter. It is built directly with APP_ID and the key "k".
        final MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(CLIENT);
        // With only a client id, the production host is used.
        assertEquals("https://account.my.games/oauth2/", new MyGamesImpl(AppRun.APP_ID, "k", params).getHost());
        params.setDevEnvironment(true);
        // The dev environment inserts "dev-" before the domain.
        assertEquals("https://account.dev-my.games/oauth2/", new MyGamesImpl(AppRun.APP_ID, "k", params).getHost());
        params.setHost("games.example");
        // A custom bare domain also gets the "dev-" prefix while the dev flag is set.
        assertEquals("https://account.dev-games.example/oauth2/", new MyGamesImpl(AppRun.APP_ID, "k", params).getHost());
        params.setHost("http://127.0.0.1:8080/oauth2/");
        // A host given with a scheme is used exactly as written.
        assertEquals("http://127.0.0.1:8080/oauth2/", new MyGamesImpl(AppRun.APP_ID, "k", params).getHost());
    }

    @Test
    public void theIntegrationReportSaysWhetherTheClientIdIsKnown() {
        AppRun.startWithConfig(CONFIG);
        final List<String> reports = new CopyOnWriteArrayList<>();
        // checkIntegration reports through its callback rather than returning a value, so the test
        // waits for the list to grow.
        MRGSIntegrationCheck.checkIntegration(reports::add);
        AppRun.waitFor(() -> !reports.isEmpty());
        // Before the server knows CLIENT, the report marks the id invalid and includes the
        // explanatory text.
        assertTrue(reports.get(0), reports.get(0).contains("isMyGamesClientIdValid: false"));
        assertTrue(reports.get(0).contains("MyGames client id is incorrect."));

        // Once the server registers CLIENT, the next report says the id is valid, so each check
        // asks the server again.
        StandInServer.get().registerMyGamesClient(CLIENT);
        MRGSIntegrationCheck.checkIntegration(reports::add);
        AppRun.waitFor(() -> reports.size() == 2);
        assertTrue(reports.get(1).contains("isMyGamesClientIdValid: true"));
    }
}
