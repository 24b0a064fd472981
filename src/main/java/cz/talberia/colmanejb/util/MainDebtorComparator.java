package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.partner.PartnerLoanRole;

import java.util.Comparator;

/**
 * Orders main-debtor roles by the id of their loan (the oldest loan first), then by the partner's
 * cluid, then by the role id. Null roles sort first.
 */
public class MainDebtorComparator implements Comparator<PartnerLoanRole> {

	private final Comparator<Long> longComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());
	private final PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();

	@Override
	public int compare(PartnerLoanRole o1, PartnerLoanRole o2) {
		if (o1 == null || o2 == null) {
			return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
		}
		Long loan1 = o1.getLoanOfMainDebtor() != null ? o1.getLoanOfMainDebtor().getId() : null;
		Long loan2 = o2.getLoanOfMainDebtor() != null ? o2.getLoanOfMainDebtor().getId() : null;
		int c = longComparator.compare(loan1, loan2);
		if (c == 0) {
			c = partnerComparator.compare(o1.getPartner(), o2.getPartner());
		}
		if (c == 0) {
			c = longComparator.compare(o1.getId(), o2.getId());
		}
		return c;
	}
}
