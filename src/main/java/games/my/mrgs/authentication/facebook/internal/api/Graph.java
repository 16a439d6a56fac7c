/*
 * Shared helper for every Graph call in this package. It builds URLs under a versioned base and
 * runs GET or POST requests on a background thread through one RestClient with logging. Answers
 * are parsed as JSON maps, and each call ends by invoking one of the two callbacks on that
 * background thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.net.Uri;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;

/**
 * The Facebook Graph API (v19.0) on graph.facebook.com, or graph.fb.gg for a game login's token.
 */
final class Graph {
    /**
     * One client serves all calls and is built once, when the class loads.
     */
    private static final RestClient CLIENT = new RestClient.Builder().addInterceptor(new HttpLoggingInterceptor()).build();

    private Graph() {
    }

    static Uri.Builder url(Token token, String path) {
        // A null token picks the default host, and a game login's token switches to the gaming
        // host.
        return Uri.parse((token != null && token.isGameLogin() ? "https://graph.fb.gg" : "https://graph.facebook.com")
                + "/v19.0/" + path).buildUpon();
    }

    static Uri.Builder url(Token token, String path, String fields) {
        // The token must not be null here, because its access token is always appended.
        return url(token, path).appendQueryParameter("fields", fields).appendQueryParameter("access_token", token.getAccessToken());
    }

    interface Answer {
        void accept(MRGSMap answer) throws Exception;
    }

    /**
     * Runs the call in the background; the parsed answer goes to onAnswer, a lost connection is
     * NO_CONNECTION, a Graph error its message.
     */
    static void call(Uri.Builder url, boolean post, Answer onAnswer, Consumer<MRGSError> onError) {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                // Sends a GET unless post is set.
                final HttpRequest.Builder request = new HttpRequest.Builder().url(url.build().toString());
                if (post) {
                    // A POST sends an empty JSON object as its body, and all of the call's
                    // parameters travel in the URL.
                    request.post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "{}"));
                }
                final HttpResponse response = CLIENT.newCall(request.build()).execute();
                // A status of 0 counts as no connection, and the call stops before parsing.
                if (response.code() == 0) {
                    onError.accept(AuthErrors.noInternetConnection());
                    return;
                }
                final MRGSMap answer = MRGSJson.mapWithString(response.body());
                // Fails on an unsuccessful status or on a body that is not a JSON object. The
                // message comes from the answer's error.message when present, and otherwise reads
                // "Graph error" with the code, such as "Graph error 500".
                if (!response.isSuccessful() || answer == null) {
                    final Object error = answer != null ? answer.getFromPath("error", "message") : null;
                    onError.accept(AuthErrors.apiError(error != null ? error.toString() : "Graph error " + response.code()));
                    return;
                }
                onAnswer.accept(answer);
            } catch (IOException e) {
                onError.accept(AuthErrors.noInternetConnection());
            } catch (Exception e) {
                onError.accept(AuthErrors.apiError(e.getMessage()));
            }
        });
    }
}
