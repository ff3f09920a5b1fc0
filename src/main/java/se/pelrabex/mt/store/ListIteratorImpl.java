/*
 * Walks a fixed list of ids and loads each object only when next() reaches it, so only the objects
 * actually read are loaded. position counts the objects already returned.
 */
package se.pelrabex.mt.store;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import se.pelrabex.extensions.store.MTIterator;

/**
 * An iterator over stored objects read one at a time from their ids.
 *
 * @param <T> the kind of object
 */
class ListIteratorImpl<T> implements MTIterator<T> {

    private final List<Long> ids;
    private final Function<Long, T> loader;
    private int position;

    ListIteratorImpl(List<Long> ids, Function<Long, T> loader) {
        this.ids = ids;
        this.loader = loader;
    }

    @Override
    public boolean hasNext() {
        return position < ids.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Loads the object for the id at the current position, then moves on; with ids [4, 9], the
        // first call loads 4 and leaves position at 1.
        return loader.apply(ids.get(position++));
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getSize() {
        return ids.size();
    }
}
