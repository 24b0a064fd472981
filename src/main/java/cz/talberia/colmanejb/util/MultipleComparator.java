package cz.talberia.colmanejb.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Chains comparators: the first one that does not find the two objects equal decides the order.
 *
 * @param <T> compared type
 */
public class MultipleComparator<T> implements Comparator<T> {

	private final List<Comparator<? super T>> comparators;

	@SafeVarargs
	public MultipleComparator(Comparator<? super T>... comparators) {
		this.comparators = Arrays.asList(comparators);
	}

	@Override
	public int compare(T o1, T o2) {
		for (Comparator<? super T> comparator : comparators) {
			int c = comparator.compare(o1, o2);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
