/*
 * Adds one agreement-document operation, besides the generic ones inherited from
 * DocumentBusinessMethods: it asks the collateral manager to refresh electronic pledge erasure for
 * the given document. The operation returns the same document instance.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colmanapi.CollateralManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = AgreementDocument.class)
public class AgreementDocumentBusinessMethods extends DocumentBusinessMethods {

    @BusinessMethodDescriptor(methodKey = "refreshElectronicPledgeErasure", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/refreshElectronicPledgeErasure")
    WebdpOperationMethod<AgreementDocument, AgreementDocument> refreshElectronicPledgeErasure (){
        return new WebdpOperationMethod<AgreementDocument, AgreementDocument>("saveBusinessEntityMethod") {
            private static final long serialVersionUID = 1L;

            @Override
            protected AgreementDocument doProcess(AgreementDocument document) {
                // The manager bean is looked up through EJBHelper on every call and is not kept
                // between invocations.
                CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
                collateralManager.refreshElectronicPledgeErasure(document, getExecutionContext());
                // The input object itself is returned, so the caller sees only changes the manager
                // made to it in place.
                return document;
            }
        };
    }
       
}
