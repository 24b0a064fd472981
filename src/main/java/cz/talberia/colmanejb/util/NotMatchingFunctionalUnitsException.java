package cz.talberia.colmanejb.util;

import hu.appello.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * The functional unit sent by the valuation system cannot be matched to the one in Colman. It
 * reaches the callers of a bean as it is (not wrapped) and rolls the transaction back.
 */
@ApplicationException(rollback = true)
public class NotMatchingFunctionalUnitsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotMatchingFunctionalUnitsException(String message) {
		super(message);
	}
}
