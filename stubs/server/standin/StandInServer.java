/*
 * Every host is answered from one listener and a reply is picked by path alone: the Host header is
 * recorded but never consulted, so one service's path answers on every host name, unlike the real
 * services.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote services the app calls: the SDK's backend (main and fallback host):
 * remote config, transfer buffer, integration check, compliance answer, GDPR events, the
 * parents' e-mail consent service and purchase validation (a purchase is valid once a test marks it
 * paid, as the store would); the MyGames account service (account.my.games); Facebook (FacebookService).
 * One HTTPS server on 127.0.0.1:443; stubs/hosts points the code's host names here and
 * stubs/stand-in.jks holds its certificate. It keeps what it is sent and answers from what it
 * holds.
 */
public final class StandInServer {
    /** A request as the server saw it. */
    public static final class Request {
        public final String host;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String host, String method, String path, Map<String, String> query, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    private static StandInServer instance;

    /** Facebook's dialogs and Graph API. */
    public final FacebookService facebook = new FacebookService();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, String> compliances = new ConcurrentHashMap<>();
    /** Purchase tokens the store was paid for. */
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Products each user and device bought, for the first-purchase flags. */
    private final Set<String> bought = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> nextAnswers = new ConcurrentHashMap<>();
    /** MyGames: the account signed in in the browser, codes, tokens and refresh tokens to accounts. */
    private volatile JSONObject browserAccount;
    private volatile long tokenLifetime = 3600;
    private final Map<String, JSONObject> myGamesGrants = new ConcurrentHashMap<>();
    private final Set<String> myGamesClients = ConcurrentHashMap.newKeySet();
    private int sq;
    /** Parents' e-mails sent for consent, by e-mail: "pending", "accepted" or "expired". */
    private final Map<String, String> consentEmails = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The own-advertising campaigns, by id, in the order they were given, and the files they name. */
    private final Map<String, JSONObject> campaigns = new java.util.LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized StandInServer get() {
        if (instance == null) {
            instance = new StandInServer();
            instance.start();
        }
        return instance;
    }

    /** The config the backend holds for an app; none until one is put. */
    public void putConfig(String appId, String json) {
        if (json == null) {
            configs.remove(appId);
        } else {
            configs.put(appId, json);
        }
    }

    /** The compliance answer (country, regulations, agreement version) the backend gives an app. */
    public void putCompliance(String appId, String json) {
        if (json == null) {
            compliances.remove(appId);
        } else {
            compliances.put(appId, json);
        }
    }

    /** A parent confirms the e-mail, as the link in the letter would. */
    public void confirmEmail(String email) {
        consentEmails.replace(email, "accepted");
    }

    /** The e-mail's consent request runs out. */
    public void expireEmail(String email) {
        consentEmails.replace(email, "expired");
    }

    /** The store was paid for this purchase: its validation answers valid. */
    public void markPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    /** The next request to the path gets this answer instead of the usual one. */
    public void answerNext(String path, int code, String body) {
        nextAnswers.put(path, new String[] {String.valueOf(code), body});
    }

    /** The MyGames account signed in in the browser: its login page answers at once for it. */
    public void signInMyGames(String userId, String nick) {
        try {
            browserAccount = new JSONObject().put("user_id", userId).put("nick", nick);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A MyGames client id the backend knows for the app. */
    public void registerMyGamesClient(String clientId) {
        myGamesClients.add(clientId);
    }

    /** How long the MyGames tokens given from now on live, in seconds. */
    public void setMyGamesTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** The account service forgets every MyGames token and refresh token it gave. */
    public void revokeMyGamesTokens() {
        myGamesGrants.clear();
    }

    /** An own-advertising campaign the campaign check can answer. */
    public synchronized void putCampaign(JSONObject campaign) {
        campaigns.put(campaign.optString("id"), campaign);
    }

    /** A file the server hands out at this path (campaign images, videos, archives). */
    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The transfer messages received for an action. */
    public List<Request> transfers(String action) {
        final List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals("/api/v1/transfer") && action.equals(request.query.get("action"))) {
                result.add(request);
            }
        }
        return result;
    }

    private void start() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, "stand-in".toCharArray());
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "stand-in".toCharArray());
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server can't start", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String path = exchange.getRequestURI().getPath();
        final Request request = new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestMethod(),
                path, parseQuery(exchange.getRequestURI().getRawQuery()), body);
        requests.add(request);
        int code = 404;
        String answer = "{\"error\":\"unknown path\"}";
        final String[] next = nextAnswers.remove(path);
        try {
            if (next != null) {
                code = Integer.parseInt(next[0]);
                answer = next[1];
            } else if (path.startsWith("/api/v1/config/")) {
                final String config = configs.get(path.substring("/api/v1/config/".length()));
                if (config != null) {
                    code = 200;
                    answer = config;
                } else {
                    answer = "{\"error\":\"unknown app\"}";
                }
            } else if (path.startsWith("/api/v1/payments/google/")) {
                code = 200;
                answer = validation(request.json(), request.json().getJSONObject("user").optString("userId"),
                        request.json().getJSONObject("device").optString("deviceId")).toString();
            } else if (path.equals("/api/v1/transfer") && "BankCheckReceipt".equals(request.query.get("action"))
                    && request.json().has("transactionId")) {
                code = 200;
                final JSONObject check = validation(request.json(), request.json().optString("userId"), request.json().optString("device_id"));
                answer = (check.getBoolean("valid") ? check : new JSONObject().put("errorText", check.getString("message")))
                        .put("action", "BankCheckReceipt").put("sq", ++sq).toString();
            } else if (path.equals("/api/v1/transfer") && String.valueOf(request.query.get("action")).startsWith("iuas_")
                    && request.query.get("action").endsWith("_campaign")) {
                code = 200;
                answer = campaignCheck(request.query.get("action"), request.json()).toString();
            } else if (files.containsKey(path)) {
                exchange.sendResponseHeaders(200, files.get(path).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(files.get(path));
                }
                return;
            } else if (path.startsWith("/track/")) {
                code = 200;
                answer = "";
            } else if (path.equals("/api/v1/transfer")) {
                code = 200;
                answer = new JSONObject().put("action", request.query.get("action")).put("status", "ok").toString();
            } else if (path.contains("/dialog/") || path.startsWith("/v19.0/")) {
                final FacebookService.Answer fb = facebook.handle(path, request.query, request.method);
                if (fb.code == 302) {
                    exchange.getResponseHeaders().set("Location", fb.header);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", fb.header != null ? fb.header : "application/json");
                }
                exchange.sendResponseHeaders(fb.code, fb.body.length > 0 ? fb.body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(fb.body);
                }
                return;
            } else if (path.startsWith("/oauth2/")) {
                final String[] oauth = oauth(path.substring("/oauth2/".length()), request);
                if (oauth[0].equals("302")) {
                    exchange.getResponseHeaders().set("Location", oauth[1]);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                code = Integer.parseInt(oauth[0]);
                answer = oauth[1];
            } else if (path.startsWith("/api/v1/compliance/")) {
                final String compliance = compliances.get(path.substring("/api/v1/compliance/".length()));
                code = compliance != null ? 200 : 404;
                answer = compliance != null ? compliance : "{\"error\":\"unknown app\"}";
            } else if (path.equals("/api/v1/gdpr/events")) {
                code = 200;
                answer = "{\"status\":\"ok\"}";
            } else if (path.equals("/api/v1/coppa/email")) {
                code = 200;
                answer = "{\"status\":\"sent\"}";
                consentEmails.putIfAbsent(request.json().getString("email"), "pending");
            } else if (path.equals("/api/v1/coppa/check")) {
                final JSONArray emails = request.json().getJSONArray("emails");
                final JSONArray states = new JSONArray();
                for (int i = 0; i < emails.length(); i++) {
                    final String email = emails.getString(i);
                    states.put(new JSONObject().put("email", email).put("status", consentEmails.getOrDefault(email, "expired")));
                }
                code = 200;
                answer = states.toString();
            } else if (path.equals("/api/v1/integration/check")) {
                code = 200;
                final JSONObject check = new JSONObject().put("received", request.json());
                if (request.json().has("mygames_client_id")) {
                    check.put("invalid_mygames_client_id", !myGamesClients.contains(request.json().getString("mygames_client_id")));
                }
                answer = check.toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The campaign check answers the newest campaign the player hasn't been shown; the test check
     * answers the campaign asked for.
     */
    private synchronized JSONObject campaignCheck(String action, JSONObject check) throws JSONException {
        if ("iuas_test_campaign".equals(action)) {
            final JSONObject campaign = campaigns.get(check.optString("campaign_id"));
            return campaign != null ? new JSONObject().put("response", campaign) : new JSONObject().put("error", "no campaign");
        }
        final String shown = String.valueOf(check.optJSONArray("shown_campaigns"));
        final List<JSONObject> newestFirst = new ArrayList<>(campaigns.values());
        java.util.Collections.reverse(newestFirst);
        for (JSONObject campaign : newestFirst) {
            if (!shown.contains("\"" + campaign.getString("id") + "\"")) {
                return new JSONObject().put("response", campaign);
            }
        }
        return new JSONObject().put("error", "no campaign");
    }

    /** The MyGames account service: login page, token and userinfo endpoints. */
    private String[] oauth(String endpoint, Request request) throws JSONException {
        final JSONObject account;
        switch (endpoint) {
            case "authorize":
                if (browserAccount == null) {
                    return new String[] {"200", "<html><body>Sign in to MyGames</body></html>"};
                }
                // The login page checks no client id, redirect URI or scope, and issues a code for
                // whoever is signed in; OAuth 2.0 servers check the client and its registered
                // redirect URI.
                final String grant = "code-" + UUID.randomUUID();
                myGamesGrants.put(grant, browserAccount);
                return new String[] {"302", request.query.get("redirect_uri") + "?code=" + grant + "&state=" + request.query.get("state")};
            case "token":
                final JSONObject body = request.json();
                // A JSON body is read and no client authentication is needed, where OAuth 2.0
                // token requests are form-encoded and confidential clients must authenticate.
                account = myGamesGrants.remove("authorization_code".equals(body.optString("grant_type"))
                        ? body.optString("code") : body.optString("refresh_token"));
                if (account == null) {
                    return new String[] {"400", "{\"error\":\"invalid_grant\"}"};
                }
                final String access = "access-" + UUID.randomUUID();
                final String refresh = "refresh-" + UUID.randomUUID();
                // Access and refresh tokens share one map with no expiry: expires_in only reports
                // tokenLifetime, so an access token stays usable until revokeMyGamesTokens runs,
                // unlike real tokens that lapse.
                myGamesGrants.put(access, account);
                myGamesGrants.put(refresh, account);
                return new String[] {"200", new JSONObject().put("access_token", access).put("refresh_token", refresh)
                        .put("expires_in", tokenLifetime).put("scope", "basic").toString()};
            case "userinfo":
                account = myGamesGrants.get(String.valueOf(request.query.get("access_token")));
                return account != null ? new String[] {"200", account.toString()} : new String[] {"401", "{\"error\":\"invalid_token\"}"};
            default:
                return new String[] {"404", "{\"error\":\"unknown path\"}"};
        }
    }

    /** A purchase is valid once paid; the flags say whether the user, device and app bought it before. */
    private JSONObject validation(JSONObject purchase, String userId, String deviceId) throws JSONException {
        final String token = purchase.optString("transactionId");
        if (!paid.contains(token)) {
            return new JSONObject().put("valid", false).put("message", "Purchase is not paid");
        }
        final JSONArray products = purchase.optJSONArray("productParams");
        final JSONObject product = products != null && products.length() > 0 ? products.getJSONObject(0) : new JSONObject();
        final String productId = product.optString("productId", purchase.optString("productId"));
        return new JSONObject().put("valid", true).put("sandbox", true)
                .put("usd", "USD".equals(product.optString("currency")) ? product.optDouble("price", 0) : 0)
                .put("firstForUser", bought.add("user:" + userId + ":" + productId))
                .put("firstForDevice", bought.add("device:" + deviceId + ":" + productId))
                .put("firstForApplication", bought.add("app:" + productId));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = eq < 0 ? pair : pair.substring(0, eq);
                final String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
