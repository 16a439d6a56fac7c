/*
 * Exercises the Google Play Games module against PlayGames, whose signIn sets the signed-in player
 * (null leaves none) and whose clients hold the achievements and scores the tests define. Each
 * test starts the app with CONFIG, calls module methods and reads the callback strings collected
 * in answers through next, oldest first. The tests cover the start with its auto-login event,
 * login state and token, avatar errors, achievements with their screen, and a leaderboard score.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.my.sjustice.StartActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
    /**
     * Enables the integration with a client id; the access token checked in loginStateUserAndToken
     * begins with this id.
     */
    private static final String CONFIG = "{\"integrations\":{\"GooglePlayGames\":{\"enable\":true,\"clientId\":\"sj-games-client\"}}}";
    private static final Player PILOT = new Player("g-42", "Pilot Nova", "");
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private final MRGSLoginCallback login = new MRGSLoginCallback() {
        @Override public void onSuccess(MRGSCredentials c) { answers.add("login " + c.getUserId() + " " + c.getUser().getDisplayName() + " " + c.getAccessToken().getAccessToken()); }
        @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
    };

    private final MRGSAchievements.MRGSAchievementCallback achievement = new MRGSAchievements.MRGSAchievementCallback() {
        @Override public void onSuccess(String id) { answers.add("ok " + id); }
        @Override public void onError(String id, MRGSError e) { answers.add("error " + id + " " + e.getErrorText()); }
    };

    private String next() {
        AppRun.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void theModuleStartsTheNetworkAndTellsOfAnAutoLogin() throws Exception {
        // A player signed in before start lets the module log in by itself during start.
        PlayGames.signIn(PILOT);
        AppRun.startWithConfig(CONFIG);
        assertTrue(AppRun.get(MRGSGooglePlayGames.getInstance(), "base") instanceof GooglePlayGamesImpl);
        // Advancing the main looper by 350 ms lets delayed start-up work run. After that a
        // social_login trackEvent naming google_games must reach the server, and the integration
        // report must show the module enabled and initialized.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(350));
        AppRun.waitFor(() -> StandInServer.get().transfers("trackEvent").stream()
                .anyMatch(r -> r.json().optString("name").equals("social_login") && r.json().toString().contains("google_games")));
        assertTrue(MRGSIntegrationCheck.buildReport().contains("MRGSAuthenticationGooglePlay{\n\tisEnabled: true\n\tisInitialized: true"));
    }

    @Test
    public void loginStateUserAndToken() {
        PlayGames.signIn(null);
        final ActivityController<StartActivity> app = AppRun.startWithConfig(CONFIG);
        final MRGSGooglePlayGames games = MRGSGooglePlayGames.getInstance();
        // With no player the login fails with the not-logged-in error, and the state stays false.
        games.login(app.get(), login);
        assertEquals("error User is not logged in.", next());
        assertTrue(!games.isLoggedIn());

        PlayGames.signIn(PILOT);
        // The overload without an activity works while the start activity lives; once every
        // activity is destroyed below, it fails instead.
        games.login(login);
        final String answer = next();
        // The token begins with clientId/playerId/ and only that prefix is checked.
        assertTrue(answer, answer.startsWith("login g-42 Pilot Nova sj-games-client/g-42/"));
        assertTrue(games.isLoggedIn());
        games.isLoggedIn((loggedIn, error) -> answers.add("loggedIn " + loggedIn + " " + error));
        assertEquals("loggedIn true null", next());
        games.getAccessToken((token, error) -> answers.add(token.getSocialId()));
        assertEquals("google_play_games", next());

        games.logout();
        app.pause().stop().destroy();
        // A second run, also destroyed, leaves no activity attached, which is the error expected
        // next.
        AppRun.start().pause().stop().destroy();
        MRGSGooglePlayGames.getInstance().login(login);
        assertEquals("error Activity is not attached.", next());
    }

    @Test
    public void avatarErrors() {
        PlayGames.signIn(PILOT);
        AppRun.startWithConfig(CONFIG);
        final MRGSAvatarCallback avatar = new MRGSAvatarCallback() {
            @Override public void onSuccess(android.graphics.Bitmap bitmap) { answers.add("avatar"); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        };
        // A user with no avatar URL is refused before any load.
        MRGSGooglePlayGames.getInstance().getUserAvatar(AuthUser.builder("g-42", "google_play_games").build(), avatar);
        assertEquals("error avatar uri is empty", next());
        MRGSGooglePlayGames.getInstance().getUserAvatar(AuthUser.builder("g-42", "google_play_games")
                .withAvatarUrl("content://com.google.android.gms.games/avatars/g-42.png").build(), 64, 64, avatar);
        // Play services, which loads the image, answers without one
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.google.android.gms.common.images.LOAD_IMAGE".equals(i.getAction())));
        // The LOAD_IMAGE broadcast carries a ResultReceiver. Sending it code 0 with an empty
        // Bundle, which holds no image, must end in the could-not-retrieve error.
        final Intent load = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.gms.common.images.LOAD_IMAGE".equals(i.getAction())).findFirst().get();
        ((ResultReceiver) load.getParcelableExtra("com.google.android.gms.extras.resultReceiver")).send(0, new Bundle());
        assertEquals("error Couldn't retrieve avatar.", next());
    }

    @Test
    public void achievementsAndLeaderboards() {
        PlayGames.signIn(PILOT);
        final Activity activity = AppRun.startWithConfig(CONFIG).get();
        // first-win is standard and hidden; pilot is incremental with 10 steps and already
        // revealed.
        PlayGames.getAchievementsClient(activity).define(new Achievement("first-win", "First win", "Win once", Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN));
        PlayGames.getAchievementsClient(activity).define(new Achievement("pilot", "Pilot", "Fly 10 missions", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED));
        final MRGSAchievements achievements = MRGSGooglePlayGames.getInstance().getAchievements();

        achievements.reveal("first-win", achievement);
        assertEquals("ok first-win", next());
        // increment by 3, then setSteps 2, leaves pilot at 3 of 10, so setSteps does not lower
        // progress: the list below reports 0.3, not 0.2.
        achievements.increment("pilot", 3, achievement);
        assertEquals("ok pilot", next());
        achievements.setSteps("pilot", 2, achievement);
        assertEquals("ok pilot", next());
        achievements.unlock("first-win", achievement);
        assertEquals("ok first-win", next());
        // An undefined id fails, and the callback echoes that id.
        achievements.reveal("absent", achievement);
        assertEquals("error absent Can not reveal achievement", next());
        // Sorting by id fixes the answer order: the unlocked first-win reads state 0 at 1.0, and
        // the revealed pilot reads state 1 at 0.3.
        achievements.getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override public void onSuccess(List<MRGSAchievements.MRGSAchievement> list) {
                list.stream().sorted((a, b) -> a.getAchievementId().compareTo(b.getAchievementId()))
                        .forEach(a -> answers.add(a.getAchievementId() + " " + a.getState() + " " + a.getCompletionPercent()));
            }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        assertEquals("first-win 0 1.0", next());
        assertEquals("pilot 1 0.3", next());
        achievements.showAll(new MRGSAchievements.MRGSShowAchievementsCallback() {
            @Override public void onSuccess() { answers.add("shown"); }
            @Override public void onError(MRGSError e) { answers.add("error"); }
        });
        assertEquals("shown", next());
        // showAll starts the achievements screen for a result with request code 9003.
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A stored rank 7 and score 12500 come back as display rank #7, the raw score, and the
        // signed-in player's id.
        PlayGames.getLeaderboardsClient(activity).putScore("season", new LeaderboardScore(7, 12500));
        MRGSGooglePlayGames.getInstance().getLeaderBoards().getPlayerScore("season", new MRGSLeaderBoards.MRGSScoreCallback() {
            @Override public void onSuccess(MRGSScore s) { answers.add(s.getLeaderboardId() + " " + s.getDisplayRank() + " " + s.getRawScore() + " " + s.getPlayer().getUserId()); }
            @Override public void onError(MRGSError e) { answers.add("error " + e.getErrorText()); }
        });
        assertEquals("season #7 12500 g-42", next());

        // Signing out makes the next achievement call fail with the not-logged-in error, with the
        // id echoed.
        PlayGames.signIn(null);
        achievements.unlock("pilot", achievement);
        assertEquals("error pilot User is not logged in.", next());
    }
}
