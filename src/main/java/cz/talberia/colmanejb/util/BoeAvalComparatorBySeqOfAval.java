/*
 * Orders avals by seqOfAval and, when those compare equal, by id, so avals sharing a sequence
 * number are ordered by id.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.partner.BoeAval;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Comparator, make comparison based on parameter seqOfAval of BoeAval objects.
 */
public class BoeAvalComparatorBySeqOfAval implements Comparator<BoeAval> {
	
	/**
	 * Both keys go through NullAwareComparator, so null seqOfAval or id values are passed to it
	 * rather than dereferenced here.
	 */
	Comparator<BigDecimal> bigDecimalComparator = new NullAwareComparator<BigDecimal>(new SelfComparator<BigDecimal>());
	Comparator<Long> longComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());

	@Override
	public int compare(BoeAval o1, BoeAval o2) {
		int c = bigDecimalComparator.compare(o1.getSeqOfAval(), o2.getSeqOfAval());
		if(c==0){
			c = longComparator.compare(o1.getId(), o2.getId());
		}
		return c;
	}

}
