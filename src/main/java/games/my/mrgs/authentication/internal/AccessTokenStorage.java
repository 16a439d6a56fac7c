/*
 * Keeps one access token per provider in its own file under the auth directory, encrypted with the
 * key given to the factory method. save turns the token into JSON, Base64-encodes it, then passes
 * it through MRGS.encode. readToken tries that JSON format first and falls back to an older parcel
 * format, which stores no social id, so the caller supplies one. Read failures are logged and
 * return null instead of throwing, and clear deletes the file.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessTokenStorage {

    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_REFRESH_TOKEN = "refresh_token";
    private static final String J_EXPIRED_TIME = "expired_time";
    private static final String J_GRANTED_SCOPES = "granted_scopes";
    private static final String J_SOCIAL_ID = "social_id";

    /**
     * File names for the two providers; each factory method binds one of them.
     */
    private static final String AMAZON = "amzn.dat";
    private static final String MYGAMES = "mygames.dat";

    /**
     * Key bytes come from getBytes() on every read and write, so save and load must be given the
     * same key string.
     */
    private final String encryptString;
    private final String fileName;

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * Reverses save: file bytes, then MRGS.decode, then Base64, then JSON, then AuthToken. Returns
     * null for a missing file, a failed decode, empty JSON, or any parse or build exception.
     */
    private MRGSAccessToken load() {
        byte[] token = MRGSFileManager.readFile(getTokenFile());
        if (token == null) {
            return null;
        }

        final byte[] decoded = MRGS.decode(token, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        try {
            final String json = new String(Base64.decode(decoded, Base64.NO_WRAP));
            if (MRGSStringUtils.isEmpty(json)) {
                MRGSLog.error("TokenStorage couldn't decode token");
                return null;
            }

            final JSONObject obj = new JSONObject(json);
            final List<String> scopes = new ArrayList<>();
            final JSONArray jsonArray = obj.optJSONArray(J_GRANTED_SCOPES);
            // Empty scope entries are dropped, so a stored ["email", ""] is restored as ["email"].
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (MRGSStringUtils.isNotEmpty(jsonArray.optString(i))) {
                        scopes.add(jsonArray.optString(i));
                    }
                }
            }
            // A missing access_token or refresh_token makes getString throw; a missing social_id
            // becomes "" through optString, which makes build throw. Both cases are caught below
            // and give null. A missing expired_time becomes 0.
            return AuthToken.builder(obj.optString(J_SOCIAL_ID))
                    .withAccessToken(obj.getString(J_ACCESS_TOKEN))
                    .withTokenSecret(obj.getString(J_REFRESH_TOKEN))
                    .withExpirationDate(obj.optLong(J_EXPIRED_TIME))
                    .withGrantedScopes(scopes)
                    .build();
        }catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + e);
            return null;
        }
    }

    public static AccessTokenStorage createAmazonStorage(String encryptKey) {
        return new AccessTokenStorage(encryptKey, AMAZON);
    }

    public static AccessTokenStorage createMyGamesStorage(String encryptKey) {
        return new AccessTokenStorage(encryptKey, MYGAMES);
    }

    private File getTokenFile() {
        File file = new File(MRGSFileManager.getAuthPath());
        return new File(file, fileName);
    }

    public void clear() {
        // The boolean from delete is ignored, so clearing when no file exists is not an error.
        getTokenFile().delete();
    }

    // Reads a token stored in the legacy parcel-based format.
    public MRGSAccessToken load(String socialId) {
        byte[] token = MRGSFileManager.readFile(getTokenFile());
        if (token == null) {
            return null;
        }

        final byte[] decoded = MRGS.decode(token, encryptString.getBytes(), false);
        if (decoded == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }

        try {
            // The legacy parcel holds no social id, so the one passed by the caller is attached to
            // the rebuilt token.
            TokenData data = MRGSParcelableUtil.unmarshall(decoded, TokenData.CREATOR);
            return AuthToken.builder(socialId)
                    .withAccessToken(data.accessToken)
                    .withTokenSecret(data.tokenSecret)
                    .withExpirationDate(data.expirationDate)
                    .withGrantedScopes(data.grantedScopes)
                    .build();
        }catch (Exception e) {
            MRGSLog.error(e);
            return null;
        }
    }

    /**
     * Both formats are read from the same file: a file written by save parses as JSON, while an
     * older parcel file fails the JSON path and is retried with the parcel reader.
     */
    public MRGSAccessToken readToken(String socialId) {
        MRGSAccessToken token = load();
        if (token == null) {
            token = load(socialId);
        }
        return token;
    }

    /**
     * Any exception, including a NullPointerException from a null token or scope list, is caught
     * and logged; the caller is not told, and the file is left as it was.
     */
    public void save(MRGSAccessToken token) {
        try {
            final JSONArray array = new JSONArray();
            for (String each : token.getGrantedScopes()) {
                array.put(each);
            }

            final JSONObject object = new JSONObject();
            object.put(J_SOCIAL_ID, token.getSocialId());
            object.put(J_ACCESS_TOKEN, token.getAccessToken());
            object.put(J_REFRESH_TOKEN, token.getTokenSecret());
            object.put(J_EXPIRED_TIME, token.getExpirationDate());
            object.put(J_GRANTED_SCOPES, array);
            // Base64 is applied before MRGS.encode, so load must decode first and Base64-decode
            // second.
            byte[] bytes = MRGS.encode(
                    Base64.encode(object.toString().getBytes(), Base64.NO_WRAP),
                    encryptString.getBytes());

            MRGSFileManager.writeFile(bytes, getTokenFile());
        }catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + e);
        }
    }

    /**
     * Mirrors the field layout of the legacy parcel file so it can be unmarshalled through
     * CREATOR.
     */
    private static final class TokenData implements Parcelable {

        public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
            @Override
            public TokenData createFromParcel(Parcel source) {
                return new TokenData(source);
            }

            @Override
            public TokenData[] newArray(int size) {
                return new TokenData[size];
            }
        };

        private final String accessToken;
        private final String tokenSecret;
        private final long expirationDate;
        private final ArrayList<String> grantedScopes;

        private TokenData(Parcel in) {
            accessToken = in.readString();
            tokenSecret = in.readString();
            expirationDate = in.readLong();
            // This int sits between the expiration date and the scope list and must be consumed so
            // the read position stays aligned; its value is not used.
            in.readInt();
            grantedScopes = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Instances only come from unmarshalling; save writes the JSON format, not this one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
