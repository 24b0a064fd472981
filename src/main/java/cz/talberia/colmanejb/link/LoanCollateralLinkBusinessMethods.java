/*
 * Registers save and delete operations for LoanCollateralLink with the business-method framework,
 * each built as an anonymous WebdpOperationMethod under its methodKey. Both look up the link
 * manager EJB when they run and pass on the operation's execution context. This way the
 * allocation-cluster updates inside the manager apply on both paths.
 */
package cz.talberia.colmanejb.link;

import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = LoanCollateralLink.class)
public class LoanCollateralLinkBusinessMethods {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<LoanCollateralLink, LoanCollateralLink> save() {
        // Returns the entity as the manager saved it, with its loan, collateral and cluster
        // references set by the manager.
        return new WebdpOperationMethod<LoanCollateralLink, LoanCollateralLink>("saveBusinessEntityMethod") {
            @Override
            protected LoanCollateralLink doProcess(LoanCollateralLink loanCollateralLink) {
                LoanCollateralLinkManager manager = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class);
                return manager.save(loanCollateralLink, getExecutionContext());
            }
        };
    }

    /**
     * Delete asks the user to confirm first; a null link is skipped, and null is returned as the
     * Void result.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", 
            confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, LoanCollateralLink> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, LoanCollateralLink>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(LoanCollateralLink loanCollateralLink) {
                if (loanCollateralLink != null) {
                    LoanCollateralLinkManager manager = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class);
                    manager.deleteLoanCollateralLink(loanCollateralLink, getExecutionContext());
                }
                return null;
            }
        };
    }

}
