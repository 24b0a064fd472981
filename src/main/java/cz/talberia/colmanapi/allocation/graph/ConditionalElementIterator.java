/*
 * Wraps another iterator and returns only the elements a predicate accepts, reading the source one
 * element ahead. The constructor already finds the first accepted element; each next() hands out
 * the held element and then looks for the following one. hasNext() therefore only reads a flag and
 * never touches the source iterator.
 */
package cz.talberia.colmanapi.allocation.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of another iterator that a predicate accepts. The underlying
 * iterator is read one element ahead.
 */
public class ConditionalElementIterator<T> implements Iterator<T> {

    /** Decides whether an element is returned. */
    public interface Predicate<E> {
        boolean evaluate(E element);
    }

    private final Predicate<? super T> predicate;
    private final Iterator<? extends T> iterator;
    private T next;
    private boolean hasNext;

    /**
     * The predicate is taken as a raw type, so its element type is not checked against T.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ConditionalElementIterator(Predicate predicate, Iterator<? extends T> iterator) {
        this.predicate = predicate;
        this.iterator = iterator;
        // Reading ahead here means the predicate already runs on source elements while the object
        // is being built.
        advance();
    }

    private void advance() {
        hasNext = false;
        while (iterator.hasNext()) {
            T candidate = iterator.next();
            if (predicate.evaluate(candidate)) {
                next = candidate;
                hasNext = true;
                return;
            }
        }
        // Drops the reference to the last held element once the source is used up.
        next = null;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public T next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        T result = next;
        // Fetching the next match before returning keeps hasNext correct; over 1, 2, 3 with an
        // odd-number test, the first next() returns 1 and leaves 3 held.
        advance();
        return result;
    }
}
