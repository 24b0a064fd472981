/*
 * Orders loans by maturity date, then by risk value and by loan agreement date with those two
 * results negated, then by id. A null loan sorts after any non-null loan.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.loan.BasicLoan;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

public class BasicLoanComparator implements Comparator<BasicLoan> {

	private NullAwareComparator<Date> dateComparator = new NullAwareComparator<Date>(new SelfComparator<Date>());
	private NullAwareComparator<BigDecimal> bigDecimalComparator = new NullAwareComparator<BigDecimal>(new SelfComparator<BigDecimal>());
	
	
	@Override
	public int compare(BasicLoan o1, BasicLoan o2) {
		
		if (o1 == o2) return 0; 
		if (o1 == null) return 1;
		if (o2 == null) return -1;
		int cmpr = dateComparator.compareNullsLast(o1.getMaturityDate(), o2.getMaturityDate()); 
		if (cmpr == 0) {
			// Negating reverses this key: of two loans with equal maturity, the one the inner
			// comparison ranks later comes first.
			cmpr = - bigDecimalComparator.compareNullsLast(o1.getRiskValueBCCY(), o2.getRiskValueBCCY());
		}
		if (cmpr == 0) {
			cmpr = - dateComparator.compareNullsLast(o1.getLoanAgreementDate(), o2.getLoanAgreementDate());
		}
		if (cmpr == 0) {
			cmpr = o1.getId().compareTo(o2.getId());
		}
		return cmpr;
	}

}
