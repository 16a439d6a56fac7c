/*
 * Holds one value or none, with null standing for none everywhere. Every empty instance is the
 * single shared EMPTY, and of behaves exactly like ofNullable. get throws NoSuchElementException
 * when nothing is held, while orElse returns the fallback.
 */
package games.my.mrgs.utils.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast holds because EMPTY carries no value of any type.
        return (Optional<T>) EMPTY;
    }

    /**
     * A null value gives the empty Optional.
     */
    public static <T> Optional<T> of(T value) {
        return ofNullable(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
