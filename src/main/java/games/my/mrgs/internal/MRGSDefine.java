/*
 * Holds the names of two stored files and a pass-through for them. show_encript_string returns its
 * argument unchanged, so callers get the names as written.
 */
package games.my.mrgs.internal;

/**
 * Keys of the SDK's stored files.
 */
public final class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_USERS = "mrgs.pasteboard.users";
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "mrgs.pasteboard.applications";

    private MRGSDefine() {
    }

    /**
     * The keys are kept as plain text; the value is returned as it is.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
