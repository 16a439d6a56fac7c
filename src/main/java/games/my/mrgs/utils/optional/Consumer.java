/*
 * Callback that receives one value and returns nothing.
 */
package games.my.mrgs.utils.optional;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
