/*
 * Static helpers for the Facebook module. They choose its parameters from explicit module params
 * or from the JSON config, build avatar, redirect and custom-tab action URLs, and convert Facebook
 * user maps and Token objects into the shared MRGSUser and MRGSAccessToken models. Every user and
 * token model built here carries the social id "facebook".
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class FacebookUtils {

    /**
     * Key of the Facebook section in the config map, followed by the fields read inside that
     * section.
     */
    private static final String J_FACEBOOK = "Facebook";
    private static final String J_ENABLE = "enable";
    private static final String J_FACEBOOK_APP_ID = "appId";

    /**
     * Field names in a Facebook user map, as read by parseUser and parseBirthday.
     */
    private static final String J_USER_ID = "id";
    private static final String J_USER_NAME = "name";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_MIDDLE_NAME = "middle_name";
    private static final String J_USER_GENDER = "gender";
    private static final String J_USER_BIRTHDAY = "birthday";
    private FacebookUtils() {
    }

    /**
     * Params passed in code take precedence: the JSON config is read only when the module map has
     * no MRGSFacebookAuthParams key. A key mapped to null therefore returns null without
     * consulting the config.
     */
    static MRGSFacebookAuthParams findFacebookParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> params) {
        MRGSFacebookAuthParams facebookParams;
        if (moduleParams.containsKey(MRGSFacebookAuthParams.class)) {
            facebookParams = (MRGSFacebookAuthParams) moduleParams.get(MRGSFacebookAuthParams.class);
        } else {
            JSONObject json = params.get(J_FACEBOOK);
            facebookParams = parseFacebook(json);
        }
        return facebookParams;
    }

    public static String getActionViewUrl(String endPoint) {
        return "fbconnect://cct." + endPoint;
    }

    /**
     * Width and height are appended only when at least one of them is non-zero. For example, id
     * "42" with 100 by 50 gives .../42/picture?width=100&height=50, while 0 by 50 still sends
     * width=0. The host switches to graph.fb.gg when useFbGg is set.
     */
    public static String getAvatarUrl(String facebookId, int width, int height, boolean useFbGg) {
        String platformDomain = useFbGg ? "https://graph.fb.gg" : "https://graph.facebook.com";
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", platformDomain, "v19.0", facebookId);
        } else {
            return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", platformDomain, "v19.0", facebookId, width, height);
        }
    }

    public static String getAvatarUrl(String facebookId, boolean useFbGg) {
        return getAvatarUrl(facebookId, 0, 0, useFbGg);
    }

    public static String getRedirectUrl(String facebookAppId) {
        return "fb" + facebookAppId + "://authorize";
    }

    /**
     * Converts a MM/dd/yyyy birthday to dd.MM.yyyy; for example, 07/04/1990 becomes 04.07.1990. A
     * missing or empty value and any parse failure all return an empty string, and a failure is
     * also logged.
     */
    static String parseBirthday(MRGSMap data) {
        String birthday = (String) data.get(J_USER_BIRTHDAY, null);
        if (MRGSStringUtils.isEmpty(birthday)) {
            return "";
        }
        String dateTimeStr = "";
        // Both patterns are read and written in English, so a device locale with another calendar
        // or other digits does not change the date.
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        try {
            Date birthdayDate = inputFormat.parse(birthday);
            if (birthdayDate != null) {
                dateTimeStr = outputFormat.format(birthdayDate);
            }
        } catch (Exception e) {
            MRGSLog.error("FacebookUtils#parseBirthday failed: " + e);
            dateTimeStr = "";
        }
        return dateTimeStr;
    }

    /**
     * Returns null when the section is missing or when enable is absent or false, and the module
     * then reports no params. A missing appId reads as an empty string through optString and is
     * passed to init's non-empty check.
     */
    static MRGSFacebookAuthParams parseFacebook(JSONObject jsonFB) {
        MRGSFacebookAuthParams facebookParams = null;
        if (jsonFB != null) {
            boolean enable = jsonFB.optBoolean(J_ENABLE, false);
            if (enable) {
                String appId = jsonFB.optString(J_FACEBOOK_APP_ID);
                facebookParams = MRGSFacebookAuthParams.init(appId);
            }
        }
        return facebookParams;
    }

    /**
     * Parse Facebook user data to {@link MRGSUser}
     *
     * @param userData User data from Facebook login response or HTTP request
     * @param useFbGg  flag that indicate where it should use fb.gg or facebook.com domain
     * @return user model with filled data
     * */
    public static MRGSUser parseUser(MRGSMap userData, boolean useFbGg) {
        // A missing id becomes "-1", and the avatar URL is then built from that value as well.
        String id = (String) userData.get(J_USER_ID, "-1");

        return AuthUser.builder(id, "facebook")
                .withFirstName((String) userData.get(J_USER_FIRST_NAME, ""))
                .withLastName((String) userData.get(J_USER_LAST_NAME, ""))
                .withMiddleName((String) userData.get(J_USER_MIDDLE_NAME, ""))
                .withFullName((String) userData.get(J_USER_NAME, ""))
                .withBirthDate((String) userData.get(J_USER_BIRTHDAY, ""))
                .withGender((String) userData.get(J_USER_GENDER, ""))
                .withAvatarUrl(getAvatarUrl(id, useFbGg))
                .build();
    }

    /**
     * Parse facebook token to {@link MRGSAccessToken}
     *
     * @param token Token received from Facebook login response or HTTP request
     * @return token model with filled data
     * */
    public static MRGSAccessToken toMRGSToken(Token token) {
        // Copies the token string, expiry time and granted scopes as they are, without checking
        // validity.
        return AuthToken.builder("facebook")
                .withAccessToken(token.getAccessToken())
                .withExpirationDate(token.getExpireDate())
                .withGrantedScopes(token.getGrantedScope())
                .build();
    }
}
