/*
 * A pair with final fields, compared by value: two pairs are equal when both members are equal by
 * Objects.equals, nulls included, and their hash codes then match.
 */
package games.my.mrgs.utils;

import java.util.Objects;

public class MRGSPair<A, B> {
    public final A first;
    public final B second;

    public MRGSPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof lets a subclass instance equal a plain pair with the same members.
        if (!(other instanceof MRGSPair)) {
            return false;
        }
        final MRGSPair<?, ?> pair = (MRGSPair<?, ?>) other;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
