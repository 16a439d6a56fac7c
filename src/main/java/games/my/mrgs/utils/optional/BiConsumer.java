/*
 * Callback that takes two values at once and returns nothing.
 */
package games.my.mrgs.utils.optional;

@FunctionalInterface
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
