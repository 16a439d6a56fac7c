/*
 * Persists one Facebook Token between app starts. save parcels the token, encodes the bytes with
 * MRGS.encode under the key given at construction and writes fb.dat in the auth directory; load
 * reverses these steps, and clear deletes the file. A missing, undecodable or unparsable file is
 * read as no token.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.os.Parcel;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * The Facebook token, kept across starts in an encoded file.
 */
final class TokenStorage {
    /**
     * Key material for MRGS.encode and decode; save and load must use the same string for a stored
     * token to be read back.
     */
    private final String encryptString;

    TokenStorage(String encryptString) {
        this.encryptString = encryptString;
    }

    Optional<Token> load() {
        final byte[] data = MRGSFileManager.readFile(file());
        // getBytes uses the default charset, which is UTF-8 on Android, so the key bytes stay the
        // same across starts.
        final byte[] decoded = data != null ? MRGS.decode(data, encryptString.getBytes()) : null;
        if (decoded == null) {
            return Optional.empty();
        }
        try {
            // Unmarshalling bad bytes throws a RuntimeException; catching it turns a corrupt file
            // into an empty result instead of a crash.
            return Optional.of(MRGSParcelableUtil.unmarshall(decoded, Token.CREATOR));
        } catch (RuntimeException e) {
            MRGSLog.error("TokenStorage couldn't read the Facebook token", e);
            return Optional.empty();
        }
    }

    void save(Token token) {
        final Parcel parcel = Parcel.obtain();
        try {
            token.writeToParcel(parcel, 0);
            MRGSFileManager.writeFile(MRGS.encode(parcel.marshall(), encryptString.getBytes()), file());
        } finally {
            // Recycled in finally, so the pooled Parcel is returned even when writing or encoding
            // throws.
            parcel.recycle();
        }
    }

    void clear() {
        // The delete result is ignored, so clearing when no file exists is a no-op.
        file().delete();
    }

    private static File file() {
        // A fixed file name, so there is a single token slot and each save replaces the previous
        // token.
        return new File(MRGSFileManager.getAuthPath(), "fb.dat");
    }
}
