/*
 * Collects a whole stream into a String; the stream is closed even when reading fails.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String streamToString(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding only after all bytes are in keeps a multi-byte character that is split
            // between two 8192-byte reads whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
