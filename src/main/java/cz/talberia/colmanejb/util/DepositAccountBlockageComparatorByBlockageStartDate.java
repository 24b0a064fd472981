package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders account blockages of a deposit by their blockage start date, earliest first (a blockage
 * without start date first), with id as the tie-break.
 */
public class DepositAccountBlockageComparatorByBlockageStartDate implements Comparator<AccountBlockage> {

	private final Comparator<Date> dateComparator = new NullAwareComparator<Date>(new SelfComparator<Date>());
	private final Comparator<Long> longComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());

	@Override
	public int compare(AccountBlockage o1, AccountBlockage o2) {
		int c = dateComparator.compare(o1.getBlockageStartDate(), o2.getBlockageStartDate());
		if (c == 0) {
			c = longComparator.compare(o1.getId(), o2.getId());
		}
		return c;
	}
}
