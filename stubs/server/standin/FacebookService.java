/*
 * Everything is held in memory and no app id or secret is ever checked, so a token issued here
 * works for any caller until it expires or revokeTokens runs; Facebook ties each user token to one
 * app.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for Facebook (www/m.facebook.com dialogs, the Graph API on graph.facebook.com and
 * graph.fb.gg): it keeps the users, friends, tokens and game requests it is given or that its
 * dialogs make, and answers from them.
 */
public final class FacebookService {
    /** An answer: code, body, and the Location of a redirect or the content type. */
    static final class Answer {
        final int code;
        final byte[] body;
        final String header;

        Answer(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8), null);
        }

        Answer(int code, byte[] body, String header) {
            this.code = code;
            this.body = body;
            this.header = header;
        }
    }

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, List<String>> friends = new ConcurrentHashMap<>();
    /** token -> {user, scopes, expires_at} */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private volatile String browserUser;
    private volatile long tokenLifetime = 60L * 24 * 3600;

    public void addUser(String id, String firstName, String lastName) {
        try {
            // Every user gets the same fixed birthday, and the user lookup below returns it
            // without the user_birthday permission that Graph asks for.
            users.put(id, new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                    .put("name", firstName + " " + lastName).put("birthday", "04/12/1990"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setFriends(String id, String... friendIds) {
        friends.put(id, Arrays.asList(friendIds));
    }

    /** The user signed in to Facebook in the browser: its dialogs answer at once for them. */
    public void signIn(String userId) {
        browserUser = userId;
    }

    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    public void revokeTokens() {
        tokens.clear();
    }

    Answer handle(String path, Map<String, String> query, String method) throws JSONException, IOException {
        if (path.endsWith("/dialog/oauth")) {
            if (browserUser == null) {
                return new Answer(200, "<html><body>Log in to Facebook</body></html>");
            }
            // Every scope asked is granted with no consent screen, plus public_profile:
            // scope=email,user_friends yields email,user_friends,public_profile, where a Facebook
            // user may decline some.
            final List<String> scopes = new ArrayList<>(Arrays.asList(query.getOrDefault("scope", "").split(",")));
            scopes.removeIf(String::isEmpty);
            scopes.add("public_profile");
            final String token = grant(browserUser, scopes);
            return redirect(query.get("redirect_uri") + "#access_token=" + token + "&expires_in=" + tokenLifetime
                    + "&granted_scopes=" + String.join(",", scopes) + "&state=" + query.get("state"));
        }
        if (path.endsWith("/dialog/apprequests") || path.endsWith("/dialog/send")) {
            final List<String> to = query.containsKey("to") ? Arrays.asList(query.get("to").split(","))
                    : friends.getOrDefault(browserUser, List.of());
            final StringBuilder answer = new StringBuilder(query.get("redirect_uri"));
            if (path.endsWith("/dialog/apprequests")) {
                final String id = "req-" + UUID.randomUUID();
                for (String receiver : to) {
                    requests.put(id + "_" + receiver, new JSONObject().put("id", id + "_" + receiver).put("to", receiver)
                            .put("from", new JSONObject().put("id", browserUser)).put("message", query.get("message")));
                }
                answer.append("?request=").append(id);
            } else {
                answer.append("?post=sent");
            }
            for (int i = 0; i < to.size(); i++) {
                answer.append("&to%5B").append(i).append("%5D=").append(URLEncoder.encode(to.get(i), StandardCharsets.UTF_8));
            }
            return redirect(answer.toString());
        }
        // Only the v19.0 prefix is stripped, so any other version stays in parts[0]; Graph accepts
        // its other versions too.
        final String[] parts = path.replaceFirst("^/v19\\.0/", "").split("/");
        if (parts.length == 2 && parts[1].equals("picture")) {
            // A blank PNG of the asked size is answered directly and without a token, where Graph
            // by default redirects to the user's real picture.
            final int width = Integer.parseInt(query.getOrDefault("width", "50"));
            final int height = Integer.parseInt(query.getOrDefault("height", "50"));
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            return new Answer(200, png.toByteArray(), "image/png");
        }
        final JSONObject token = valid(query.getOrDefault("access_token", query.get("fb_exchange_token")));
        if (token == null) {
            return new Answer(400, new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token")).toString());
        }
        final String me = token.getString("user");
        // Only a valid token is needed for the exchange; the client_id and client_secret that
        // Graph requires are ignored.
        if (path.endsWith("oauth/access_token")) {
            final long expiresAt = System.currentTimeMillis() / 1000 + tokenLifetime;
            final String renewed = grant(me, jsonList(token.getJSONArray("scopes")));
            return new Answer(200, new JSONObject().put("access_token", renewed).put("expires_at", expiresAt).toString());
        }
        if ("POST".equals(method) && "delete".equals(query.get("method"))) {
            return new Answer(requests.remove(parts[0]) != null ? 200 : 404, "{\"success\":true}");
        }
        final String user = parts[0].equals("me") ? me : parts[0];
        if (parts.length == 1) {
            return users.containsKey(user) ? new Answer(200, users.get(user).toString())
                    : new Answer(404, new JSONObject().put("error", new JSONObject().put("message", "Unknown user " + user)).toString());
        }
        final JSONArray data = new JSONArray();
        switch (parts[1]) {
            case "friends":
                for (String friend : friends.getOrDefault(user, List.of())) {
                    data.put(users.get(friend));
                }
                break;
            case "permissions":
                for (String scope : jsonList(token.getJSONArray("scopes"))) {
                    data.put(new JSONObject().put("permission", scope).put("status", "granted"));
                }
                break;
            case "apprequests":
                for (JSONObject request : requests.values()) {
                    if (request.getString("to").equals(user)) {
                        data.put(request);
                    }
                }
                break;
            default:
                return new Answer(404, "{\"error\":{\"message\":\"unknown edge\"}}");
        }
        return new Answer(200, new JSONObject().put("data", data).toString());
    }

    private String grant(String user, List<String> scopes) throws JSONException {
        final String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new JSONObject().put("user", user).put("scopes", new JSONArray(scopes))
                .put("expires_at", System.currentTimeMillis() / 1000 + tokenLifetime));
        return token;
    }

    private JSONObject valid(String token) throws JSONException {
        final JSONObject grant = token != null ? tokens.get(token) : null;
        return grant != null && grant.getLong("expires_at") > System.currentTimeMillis() / 1000 ? grant : null;
    }

    private static List<String> jsonList(JSONArray array) throws JSONException {
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Answer redirect(String location) {
        return new Answer(302, new byte[0], location);
    }
}
