/*
 * Declares the generic document operations. Four of them look up CSDocumentManager on each call,
 * hand it the document and return that same instance. The save operation turns doSave into a no-op
 * and does the real save inside doProcess. It saves each indexed external document, or the
 * document itself when there is no indexed list. It then runs the parent's processing and
 * afterSave on the resulting document. Saving is skipped for the upload transition, but the later
 * steps still run.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;

@BusinessMethodContainer(businessEntityClass = Document.class)
public class DocumentBusinessMethods {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<Document, Document> save() {
        return new BaseSaveMethod<Document, Document>("saveBusinessEntityMethod") {

            @Override
            protected Document doSave(Document document) {
                // a mentest a doProcess vegzi a CSDocumentManager-rel
                return document;
            }

            @Override
            protected Document doProcess(Document document) {
                // Stores this operation's execution context in a thread-local before any manager
                // call, so it is available on the current thread.
                MethodExecutionContextTreadLocal.set(getExecutionContext());
                // The comparison ignores case, so "Upload" also skips saving while super.doProcess
                // and afterSave still run.
                if (!"upload".equalsIgnoreCase(document.getTransitionName())) {
                    if (document.getIndexedDocuments() != null) {
                        List<ExternalDocument> indexedDocs = document.getIndexedDocuments();
                        Document savedDoc = null;
                        // Each indexed document is saved separately, and the document's id is
                        // overwritten each time, so it ends with the last saved id.
                        for (ExternalDocument doc : indexedDocs) {
                            savedDoc = EJBHelper.getInstance().getEjb(CSDocumentManager.class).saveBusiness(doc, getExecutionContext());
                            // a mentett dokumentum id-jat atvesszuk
                            document.setId(savedDoc.getId());
                        }
                        // The document is replaced by the last saved indexed document; with an
                        // empty list it is kept.
                        if (savedDoc != null) {
                            document = savedDoc;
                        }
                    } else {
                        // With no indexed list the document itself is saved, and the returned
                        // instance replaces it for the remaining steps.
                        document = EJBHelper.getInstance().getEjb(CSDocumentManager.class).saveBusiness(document,
                                getExecutionContext());
                    }
                }
                // The parent's processing runs on the final document, and doSave above hands that
                // document back unchanged.
                super.doProcess(document);
                afterSave(document);
                return document;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "updateDocumentService", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/updateDocumentService")
    WebdpOperationMethod<Document, Document> updateDocumentService () {
        // As in save, the constructor receives the "saveBusinessEntityMethod" key.
        return new WebdpOperationMethod<Document, Document>("saveBusinessEntityMethod") {
            @Override
            protected Document doProcess(Document document) {
                CSDocumentManager docManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                // Metadata is updated through the manager, and the input instance is returned.
                docManager.updateDocumentMetadata(document);
                return document;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "calculateDocumentNumber", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/calculateDocumentNumber")
    WebdpOperationMethod<Document, Document> calculateDocumentNumber () {
        return new WebdpOperationMethod<Document, Document>("saveBusinessEntityMethod") {
            @Override
            protected Document doProcess(Document document) {
                CSDocumentManager docManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                // The number is calculated by the manager, and any change is visible only on the
                // same returned instance.
                docManager.calculateDocumentNumber(document);
                return document;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "finalizeDocument", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/finalizeDocument")
    WebdpOperationMethod<Document, Document> finalizeDocument () {
        return new WebdpOperationMethod<Document, Document>("saveBusinessEntityMethod") {
            @Override
            protected Document doProcess(Document document) {
                CSDocumentManager docManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                // Finalization is done entirely by the manager; this method adds no steps of its
                // own.
                docManager.finalizeDocument(document);
                return document;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "finalizeGeneralAgreementDocument", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/finalizeGeneralAgreementDocument")
    WebdpOperationMethod<Document, Document> finalizeGeneralAgreementDocument () {
        return new WebdpOperationMethod<Document, Document>("saveBusinessEntityMethod") {
            @Override
            protected Document doProcess(Document document) {
                CSDocumentManager docManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                // A separate manager call handles general agreement documents, apart from
                // finalizeDocument.
                docManager.finalizeGeneralAgreementDocument(document);
                return document;
            }
        };
    }

}
