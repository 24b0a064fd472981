package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.loan.BasicLoan;

import java.util.Comparator;

/**
 * Sorts BasicLoan objects from the newest to the oldest by {id, loanAggrementNumber}
 */
public class BasicLoanComparatorNewestFirst implements Comparator<BasicLoan> {
	
	NullAwareComparator<Long> nullAwareLongComparator = new NullAwareComparator<Long>(new SelfComparator<Long>());


	@Override
	public int compare(BasicLoan o1, BasicLoan o2) {
		
		//try to compare by loan agreement number:
		int c = compareByAgreementNumberFilled(o1,o2);
		if(c!=0){
			return c;
		}else{
			//compare by id
			return compareById(o1, o2);
		}

	}
	
	/**
	 * effectively compares by the creation time
	 */
	private int compareById(BasicLoan o1, BasicLoan o2){
		// Negated, so the larger id comes first.
		return - nullAwareLongComparator.compare(o1.getId(), o2.getId());
	}

	/**
	 * Only whether the number is filled matters: filled sorts first, and two filled numbers tie,
	 * because their values are never compared.
	 */
	private int compareByAgreementNumberFilled(BasicLoan o1, BasicLoan o2) {
		if(o1.getLoanAgreementNumber() == o2.getLoanAgreementNumber())return 0;
		if(o1.getLoanAgreementNumber() == null)return 1;
		if(o2.getLoanAgreementNumber() == null)return -1;
		return 0;
	}

}
