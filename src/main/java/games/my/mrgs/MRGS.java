/*
 * Static helpers shared by the SDK: the clock in seconds, a symmetric XOR transform, an MD5 hex
 * digest, and string values kept in a private SharedPreferences file. The stored values depend on
 * MRGService having a context. Until it has one, reads return the default and writes are dropped.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers the modules share: time, obfuscation of stored files, hashing and the SDK's
 * persistent user defaults.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "mrgservice.user_defaults";

    private MRGS() {
    }

    /**
     * Unix time in seconds.
     */
    public static long timeUnix() {
        // Integer division truncates, so 12999 ms gives 12.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * XORs the data with the repeated key; the same call undoes it.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        // A null argument or an empty key yields null instead of an array.
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats by index modulo its length. With a 3-byte key, data byte 4 is
            // combined with key byte 1.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * XOR undoes itself, so decoding runs the same transform.
     */
    public static byte[] decode(byte[] data, byte[] key) {
        return encode(data, key);
    }

    /**
     * The boolean has no effect; the result is the same as the two-argument form.
     */
    public static byte[] decode(byte[] data, byte[] key, boolean unused) {
        return encode(data, key);
    }

    /**
     * Whether the device trusts the ISRG root (Android 7.1.1 and later).
     */
    public static boolean isISRGSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static String md5(String value) {
        try {
            // The text is encoded as UTF-8 first, so the same string gives the same digest on
            // every device.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, so the result is
                // always 32 characters. A byte of 10 prints as 0a and a byte of -1 as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Before the service knows its context, the default is returned.
     */
    public static String getUserDefaults(String key, String defaultValue) {
        final SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
    }

    public static void setUserDefaults(String key, String value) {
        final SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a getUserDefaults right after this sees the new value.
            prefs.edit().putString(key, value).apply();
        }
    }

    private static SharedPreferences prefs() {
        final Context context = MRGService.getAppContext();
        return context != null ? context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE) : null;
    }
}
