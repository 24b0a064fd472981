/*
 * Local EJB business interface with a single operation that takes a portfolio guarantee id and an
 * execution context and returns the refreshed PortfolioGurantee entity.
 */
package cz.talberia.colmanapi.portfolioguarantee;

import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code PortfolioGuaranteeManagerBean}.
 */
@Local
public interface PortfolioGuaranteeManager {

    PortfolioGurantee refreshPortfolioGuarantee(Long portfolioGuranteeId, MethodExecutionContext executionContext);
}
