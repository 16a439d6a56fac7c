/*
 * Each call builds a JSON body with the app id and secret plus its own fields. It posts the body
 * on the calling thread through the shared transfer client and parses the reply as an object or an
 * array. Failures from building the JSON, from the HTTP status or from parsing all reach the
 * callback's onFailure, so the public methods never throw to their caller.
 */
package games.my.mrgs.coppa.internal.api;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.functions.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Sends the parent's e-mail and asks for the e-mails' state, signed with the app id and secret.
 */
public final class CoppaApiImpl implements CoppaApi {
    /**
     * The providers are read again on every request, so a changed id or secret is used by the next
     * call.
     */
    private final Provider<String> appId;
    private final Provider<String> appSecret;
    private final MRGSHost host;

    public CoppaApiImpl(Provider<String> appId, Provider<String> appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public void createEmail(String email, String birthday, Callback<JSONObject> callback) {
        try {
            final String body = post("/coppa/email", request().put("email", email).put("birthday", birthday));
            callback.onSuccess(new JSONObject(body));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void checkEmail(List<String> emails, Callback<JSONArray> callback) {
        try {
            // The list goes out as a JSON array under "emails"; an empty list still makes a
            // request.
            final String body = post("/coppa/check", request().put("emails", new JSONArray(emails)));
            callback.onSuccess(new JSONArray(body));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /**
     * Every request body starts with these two fields; the callers then add their own fields to
     * the same object.
     */
    private JSONObject request() throws Exception {
        return new JSONObject().put("appId", appId.get()).put("secret", appSecret.get());
    }

    private String post(String path, JSONObject json) throws IOException {
        final HttpRequest request = new HttpRequest.Builder()
                .url(host.api(path))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json.toString()))
                .build();
        final HttpResponse response = TransferManager.client().newCall(request).execute();
        // An unsuccessful status or a missing body becomes an IOException carrying the code and
        // message, which the public methods pass to onFailure.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("code: " + response.code() + ", message: " + response.message());
        }
        return response.body();
    }
}
