package games.my.mrgs.authentication.mygames.internal.request;

import android.net.Uri;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * The MyGames account service's OAuth2 endpoints under https://HOST/oauth2/: "token" (code or
 * refresh token to tokens) and "userinfo".
 */
public final class AccountApi {
    /**
     * One client with a logging interceptor, shared by every request of the class.
     */
    private static final RestClient CLIENT = new RestClient.Builder().addInterceptor(new HttpLoggingInterceptor()).build();

    private AccountApi() {
    }

    static String url(String host, String path) {
        return "https://" + host + "/oauth2/" + path;
    }

    static JSONObject post(String url, JSONObject body) throws IOException, MRGSException {
        return answer(CLIENT.newCall(new HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString())).build()).execute());
    }

    static JSONObject get(String url) throws IOException, MRGSException {
        return answer(CLIENT.newCall(new HttpRequest.Builder().url(url).get().build()).execute());
    }

    /**
     * Failures are sorted here: code 0 means no answer at all, while any other answer is parsed
     * before its status is checked, so the server's error text can be reported.
     */
    private static JSONObject answer(HttpResponse response) throws MRGSException {
        if (response.code() == 0) {
            throw new MRGSException(AuthErrors.noInternetConnection());
        }
        try {
            // A missing body is parsed as an empty object, so an error answer with no body still
            // yields a report such as "code 500".
            final JSONObject json = new JSONObject(response.body() != null ? response.body() : "{}");
            if (!response.isSuccessful()) {
                // The report uses the answer's "error" field when present, else the status, for
                // example "code 404".
                throw new MRGSException(AuthErrors.apiError(json.optString("error", "code " + response.code())));
            }
            return json;
        } catch (org.json.JSONException e) {
            // A body that is not JSON is an API error whatever the status.
            throw new MRGSException(AuthErrors.apiError("Bad answer: " + e.getMessage()));
        }
    }

    /**
     * The tokens of a "token" answer ({access_token, refresh_token, expires_in, scope}) as
     * credentials.
     */
    static Credentials toCredentials(JSONObject answer) {
        final MRGSAccessToken token = AuthToken.builder("mygames")
                .withAccessToken(answer.optString("access_token"))
                .withTokenSecret(answer.optString("refresh_token"))
                .withExpirationDate(MRGS.timeUnix() + answer.optLong("expires_in"))
                .withGrantedScopes(answer.optString("scope").isEmpty() ? Collections.emptyList()
                        : Arrays.asList(answer.optString("scope").split(" ")))
                .build();
        final Credentials credentials = new Credentials("mygames");
        credentials.setAccessToken(token);
        return credentials;
    }

    /**
     * Exchanges the login page's code for the tokens.
     */
    public static Credentials exchangeCode(String host, String appId, String clientId, String code, String redirectUri)
            throws IOException, MRGSException, org.json.JSONException {
        return toCredentials(post(url(host, "token"), new JSONObject().put("grant_type", "authorization_code")
                .put("code", code).put("client_id", clientId).put("app_id", appId).put("redirect_uri", redirectUri)));
    }

    /**
     * The body of a background request; it may throw anything, and inBackground decides how each
     * throw is reported.
     */
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Runs the request in the background: its answer goes to onSuccess, a lost connection is
     * NO_CONNECTION, anything else an API error.
     */
    static <T> void inBackground(Work<T> work, games.my.mrgs.utils.optional.Consumer<T> onSuccess,
                                 games.my.mrgs.utils.optional.Consumer<MRGSError> onError) {
        // Both callbacks are called from inside the task handed to invokeInBackground, not on the
        // caller's thread.
        games.my.mrgs.utils.MRGSThreadUtil.invokeInBackground(() -> {
            final T result;
            try {
                result = work.run();
            } catch (MRGSException e) {
                // An MRGSException already carries its error, so it is passed on unchanged.
                onError.accept(e.error);
                return;
            } catch (IOException e) {
                onError.accept(AuthErrors.noInternetConnection());
                return;
            } catch (Exception e) {
                onError.accept(AuthErrors.apiError(e.getMessage()));
                return;
            }
            // onSuccess sits outside the try, so an exception thrown by the callback itself is
            // never reported through onError.
            onSuccess.accept(result);
        });
    }

    static String query(String url, String key, String value) {
        // appendQueryParameter encodes the value, so tokens with reserved characters reach the
        // server intact.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    /**
     * A failure with the error to report.
     */
    public static final class MRGSException extends Exception {
        /**
         * The error that inBackground and the login controller hand to onError as is.
         */
        public final MRGSError error;

        MRGSException(MRGSError error) {
            super(error.getErrorText());
            this.error = error;
        }
    }
}
