/*
 * A mutable holder of two values whose equality and hash follow both values.
 */
package se.pelrabex.mt.server;

import java.util.Objects;

/**
 * Two values held together, e.g. an activity and the edge that joins it to a role. Two pairs are
 * equal when both their first and their second values are equal, so a pair can serve as a map key.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Pair<A, B> {

    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Type arguments are erased at run time, so pairs of any types compare by their values;
        // two null values are equal through Objects.equals.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; a pair used as a hash map key must not be changed through the
        // setters while it is in the map, or lookups miss it.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // A null value prints as "null", for example "(x, null)".
        return "(" + first + ", " + second + ")";
    }
}
