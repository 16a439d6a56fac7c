/*
 * Process-wide holder of the current user id. The field is volatile, so an id set on one thread is
 * seen by readers on other threads. The id is null until it is set, and the Optional form reports
 * that as empty.
 */
package games.my.mrgs;

import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user.
 */
public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();
    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
