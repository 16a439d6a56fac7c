/*
 * Two requests: one registers a parent's e-mail with the child's birthday, the other asks the
 * state of the listed e-mails. Answers arrive through Callback.
 */
package games.my.mrgs.coppa.internal.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The backend's parent-consent service; each call blocks until the answer is there.
 */
public interface CoppaApi {
    void createEmail(String email, String birthday, Callback<JSONObject> callback);

    void checkEmail(List<String> emails, Callback<JSONArray> callback);
}
