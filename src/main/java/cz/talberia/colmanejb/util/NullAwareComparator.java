package cz.talberia.colmanejb.util;

import java.util.Comparator;

/**
 * Wraps a comparator so that nulls can be compared: two nulls are equal and a null sorts before
 * any non-null value. Non-null values go to the wrapped comparator.
 *
 * @param <T> compared type
 */
public class NullAwareComparator<T> implements Comparator<T> {

	private final Comparator<T> comparator;

	public NullAwareComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T o1, T o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		return comparator.compare(o1, o2);
	}

	/**
	 * Like {@link #compare}, but a null sorts after any non-null value.
	 */
	public int compareNullsLast(T o1, T o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		return comparator.compare(o1, o2);
	}

	/**
	 * @return true when the two values compare as equal (both null counts as equal)
	 */
	public boolean equals(T o1, T o2) {
		return compare(o1, o2) == 0;
	}
}
