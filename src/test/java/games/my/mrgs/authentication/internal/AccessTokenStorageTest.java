/*
 * Checks that AccessTokenStorage for the mygames social id saves a token to a file under the auth
 * path and reads it back through a fresh instance with the same key. A file in an older form, an
 * encoded Parcel of the token's fields, must still read, and clear must remove the stored token.
 * describe joins access token, secret, expiry, scopes and social id, so one string comparison
 * covers every field.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenStorageTest {
    /**
     * The same key goes to createMyGamesStorage and, as bytes, to MRGS.encode, so the hand-written
     * file is readable with it.
     */
    private static final String KEY = "session-key";

    @Test
    public void aSavedTokenIsReadBackAndTheLegacyFormStillReads() {
        AppRun.start();
        final AccessTokenStorage storage = AccessTokenStorage.createMyGamesStorage(KEY);
        // An empty store reads as null, not as an empty token.
        assertNull(storage.readToken("mygames"));
        storage.save(AuthToken.builder("mygames").withAccessToken("a-1").withTokenSecret("r-1")
                .withExpirationDate(1900000000L).withGrantedScopes(List.of("basic", "email")).build());
        MRGSAccessToken token = AccessTokenStorage.createMyGamesStorage(KEY).readToken("mygames");
        assertEquals("a-1 r-1 1900000000 [basic, email] mygames", describe(token));

        // a session stored by an older version: the token's parcel, encoded
        final Parcel parcel = Parcel.obtain();
        parcel.writeString("a0==");
        parcel.writeString("r-0");
        parcel.writeLong(1800000000L);
        parcel.writeInt(0);
        parcel.writeStringList(List.of("basic"));
        // The marshalled bytes are encoded with the key and written as mygames.dat in the auth
        // directory, which readToken must then parse.
        MRGSFileManager.writeFile(MRGS.encode(parcel.marshall(), KEY.getBytes()), new File(MRGSFileManager.getAuthPath(), "mygames.dat"));
        parcel.recycle();
        token = AccessTokenStorage.createMyGamesStorage(KEY).readToken("mygames");
        assertEquals("a0== r-0 1800000000 [basic] mygames", describe(token));

        // Clearing through the first instance leaves nothing for mygames, including the file
        // written by hand.
        storage.clear();
        assertNull(storage.readToken("mygames"));
    }

    private static String describe(MRGSAccessToken token) {
        return token.getAccessToken() + " " + token.getTokenSecret() + " " + token.getExpirationDate() + " "
                + token.getGrantedScopes() + " " + token.getSocialId();
    }
}
