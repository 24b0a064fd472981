package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.partner.Partner;

import java.util.Comparator;

/**
 * Compares partners by their client id (cluid); a null partner sorts first and two null partners
 * are equal. Two partners without a cluid are told apart by their ids.
 */
public class PartnerComparatorByCluid extends NullAwareComparator<Partner> {

	public PartnerComparatorByCluid() {
		super(new Comparator<Partner>() {
			private final NullAwareComparator<String> stringComparator = new NullAwareComparator<String>(new SelfComparator<String>());
			private final NullAwareComparator<Long> longComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());

			@Override
			public int compare(Partner o1, Partner o2) {
				int c = stringComparator.compare(o1.getCluid(), o2.getCluid());
				if (c == 0 && o1.getCluid() == null) {
					c = longComparator.compare(o1.getId(), o2.getId());
				}
				return c;
			}
		});
	}
}
