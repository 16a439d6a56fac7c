/*
 * A source of values of type T, produced each time get() is called.
 */
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
