/*
 * Bundles the Facebook app id, an encryption string and a growing set of permissions, which the
 * module hands to the mobile implementation.
 */
package games.my.mrgs.authentication.facebook.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class AppSettings {

    /**
     * Kept as a set, so a permission added twice is stored once.
     */
    private final HashSet<String> permissions = new HashSet<>();
    private final String facebookId;
    private final String encryptString;

    public AppSettings(String facebookId, String encryptString) {
        this.facebookId = facebookId;
        this.encryptString = encryptString;
    }

    public void addPermissions(List<String> permissions) {
        this.permissions.addAll(permissions);
    }

    public String getEncryptString() {
        return encryptString;
    }

    public String getFacebookId() {
        return facebookId;
    }

    /**
     * Returns a new list on each call, and its order follows the hash set rather than insertion
     * order.
     */
    public List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }
}
