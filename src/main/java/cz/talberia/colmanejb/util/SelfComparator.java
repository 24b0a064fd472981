package cz.talberia.colmanejb.util;

import java.util.Comparator;

/**
 * Compares objects by their own natural order ({@link Comparable#compareTo}). Nulls are not
 * handled here: wrap it in {@link NullAwareComparator} where values may be null.
 *
 * @param <T> a type whose instances implement {@link Comparable}
 */
public class SelfComparator<T> implements Comparator<T> {

	@Override
	@SuppressWarnings("unchecked")
	public int compare(T o1, T o2) {
		return ((Comparable<? super T>) o1).compareTo(o2);
	}
}
