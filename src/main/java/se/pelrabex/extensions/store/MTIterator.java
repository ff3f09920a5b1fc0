/*
 * An iterator that is also its own Iterable and reports how far it has got and how many objects
 * there are in all.
 */
package se.pelrabex.extensions.store;

import java.util.Iterator;

/**
 * An iterator over stored objects that can also be used in a for-each loop.
 */
public interface MTIterator<T> extends Iterator<T>, Iterable<T> {

    /**
     * @return the number of objects returned so far
     */
    int getPosition();

    /**
     * @return the number of objects in all
     */
    int getSize();

    /**
     * @return this iterator, so that it can be used in a for-each loop once
     */
    @Override
    default Iterator<T> iterator() {
        // Returning this shares the iteration state: a second for-each over the same object
        // resumes where the first stopped, and gets nothing once the iterator is used up.
        return this;
    }
}
