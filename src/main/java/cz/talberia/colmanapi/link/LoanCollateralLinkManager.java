/*
 * Declares the local contract for LoanCollateralLink entities joining a BasicLoan to a Collateral.
 * It covers saving and deleting links, listing them from either side, finding the link for one
 * loan and collateral pair, and reaching either end from a link id.
 */
package cz.talberia.colmanapi.link;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code LoanCollateralLinkManagerBean}.
 */
@Local
public interface LoanCollateralLinkManager {

    LoanCollateralLink save(LoanCollateralLink loanCollateralLink, MethodExecutionContext ctx);

    void deleteLoanCollateralLink(LoanCollateralLink loanCollateralLink, MethodExecutionContext executionContext);

    List<LoanCollateralLink> findAllLoanCollateralLinkForCollateral(Collateral collateral);

    List<LoanCollateralLink> findAllLoanCollateralLinkWithLoanForCollateral(Collateral collateral);

    /**
     * This overload of the collateral lookup also takes a list of loan state strings.
     */
    List<LoanCollateralLink> findAllLoanCollateralLinkForCollateral(Collateral collateral, List<String> loanStates);

    List<LoanCollateralLink> findAllLoanCollateralLinkEagerForCollateral(Collateral collateral);

    List<LoanCollateralLink> findAllLoanCollateralLinkForLoan(BasicLoan loan);

    /**
     * Takes both ends of the link and returns a single LoanCollateralLink.
     */
    LoanCollateralLink findConnection(BasicLoan loan, Collateral collateral);

    BasicLoan findBasicLoan(Long loanCollateralLinkId);

    Collateral findCollateral(Long loanCollateralLinkId);
}
