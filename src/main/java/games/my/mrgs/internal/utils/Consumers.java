/*
 * Gives a BiConsumer that does nothing, for callers that must pass a two-argument callback but
 * want no result.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;

public final class Consumers {
    private Consumers() {
    }

    /**
     * A callback that ignores what it is given.
     */
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (first, second) -> {
        };
    }
}
