/*
 * Sorts printout real estate pledge containers by their sequence number, smallest first. A
 * container without a sequence number goes before all others. Two containers with the same
 * sequence, or both without one, are ordered by id, where a missing id also comes first.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Comparator, make comparison based on parameter seqOfContainer of PrnRealEstatePledgeContainer
 * objects, with id as the tie-break.
 */
public class PrnRealEstatePledgeContainerComparatorBySeq implements Comparator<PrnRealEstatePledgeContainer> {

	private final Comparator<BigDecimal> bigDecimalComparator = new NullAwareComparator<BigDecimal>(new SelfComparator<BigDecimal>());
	private final Comparator<Long> longComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());

	@Override
	public int compare(PrnRealEstatePledgeContainer o1, PrnRealEstatePledgeContainer o2) {
		// BigDecimal compareTo ignores scale, so sequences 1.0 and 1.00 count as equal here and
		// are ordered by their ids.
		int c = bigDecimalComparator.compare(o1.getSeqOfContainer(), o2.getSeqOfContainer());
		if (c == 0) {
			c = longComparator.compare(o1.getId(), o2.getId());
		}
		return c;
	}
}
