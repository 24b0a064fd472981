package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.partner.PartnerRole;

import java.util.Comparator;

/**
 * Compares partner roles by the cluid of their partner, then by the cluid of their SJM partner
 * (see {@link PartnerComparatorByCluid}). A null role sorts first.
 */
public class PartnerRoleComparatorByCluid extends NullAwareComparator<PartnerRole> {

	public PartnerRoleComparatorByCluid() {
		super(new Comparator<PartnerRole>() {
			private final PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();

			@Override
			public int compare(PartnerRole o1, PartnerRole o2) {
				int c = partnerComparator.compare(o1.getPartner(), o2.getPartner());
				if (c == 0) {
					c = partnerComparator.compare(o1.getSjmPartner(), o2.getSjmPartner());
				}
				return c;
			}
		});
	}
}
