/*
 * Exposes document printing-template lookup to rules under the name printing, delegating to the
 * CSDocumentManager bean.
 */
package cz.talberia.colmanejb.rules;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.EJBHelper;

@RuleFunctionContainer("printing")
public class PrintingRules {

    /**
     * Proxy calls documentManager.getPrintingTemplateCode
     */   
    public static String getPrintingTemplateCode(Document document, User webdpUser) {
        // The bean is looked up on each call, and the current thread's execution context is passed
        // along with the document and user.
        CSDocumentManager documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
        return documentManager.getPrintingTemplateCode(document, webdpUser, MethodExecutionContextTreadLocal.get());
    }
        
}
