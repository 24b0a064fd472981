/*
 * Exposes saving and deleting of CodeTableMap records as webdp business operations. Each annotated
 * factory returns an anonymous WebdpOperationMethod whose doProcess fetches
 * CodeTableMapManagerBean through EJBHelper and delegates to it with the current execution
 * context, so keeping the caches current is left to the manager.
 */
package cz.talberia.colmanejb.codetablemap;

import cz.talberia.colman.model.codetablemap.CodeTableMap;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = CodeTableMap.class)
public class CodeTableMapBusinessMethods {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<CodeTableMap, CodeTableMap> save() {
        return new WebdpOperationMethod<CodeTableMap, CodeTableMap>("saveBusinessEntityMethod") {
            @Override
            protected CodeTableMap doProcess(CodeTableMap input) {
                // The manager is looked up each time doProcess runs. The value returned is the
                // persisted instance from saveCodeTableMap, not the input object.
                CodeTableMapManagerBean ejb = EJBHelper.getInstance().getEjb(CodeTableMapManagerBean.class);
                return ejb.saveCodeTableMap(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor (methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, CodeTableMap> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, CodeTableMap>("deleteBusinessEntityMethod") {

            protected Void doProcess(CodeTableMap input) {
                // A null input skips the manager entirely. The method returns null in every case
                // because the operation's result type is Void.
                if (input != null) {
                    CodeTableMapManagerBean ejb = EJBHelper.getInstance().getEjb(CodeTableMapManagerBean.class);
                    ejb.deleteCodeTableMap(input, getExecutionContext());
                }
                return null;
            }
        };
    }
}
