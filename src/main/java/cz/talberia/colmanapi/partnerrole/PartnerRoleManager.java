/*
 * Local EJB business interface that terminates or reactivates partner roles, either for an owning
 * entity or for one role, each under a method execution context.
 */
package cz.talberia.colmanapi.partnerrole;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.PartnerRole;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code PartnerRoleManagerBean}.
 */
@Local
public interface PartnerRoleManager {

    /**
     * Loans and documents have only a terminate overload, while insurances, collaterals and
     * collateral assets have both terminate and reActivate.
     */
    void terminatePartnerRoles(BasicLoan loan, MethodExecutionContext context);

    void terminatePartnerRoles(Document document, MethodExecutionContext context);

    void reActivatePartnerRoles(Insurance insurance, MethodExecutionContext context);

    void terminatePartnerRoles(Insurance insurance, MethodExecutionContext context);

    void reActivatePartnerRoles(Collateral collateral, MethodExecutionContext context);

    void terminatePartnerRoles(Collateral collateral, MethodExecutionContext context);

    void reActivatePartnerRoles(CollateralAsset asset, MethodExecutionContext context);

    void terminatePartnerRoles(CollateralAsset asset, MethodExecutionContext context);

    /**
     * Acts on one given PartnerRole rather than on the roles of an owning entity.
     */
    void terminate(PartnerRole partnerRole, MethodExecutionContext context);
}
