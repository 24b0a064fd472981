package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;

import java.util.Comparator;

/**
 * Comparator pro porovnani prnSecuredLoanItem podle typu uveru; polozky bez typu jsou razeny na zacatek.
 */
public class SecuredLoanComparatorByLoanType implements Comparator<PrnSecuredLoanItem> {

	private final NullAwareComparator<String> stringComparator = new NullAwareComparator<>(new SelfComparator<>());

	@Override
	public int compare(PrnSecuredLoanItem o1, PrnSecuredLoanItem o2) {
		return stringComparator.compare(o1.getLoanType(), o2.getLoanType());
	}
}
