/*
 * Provides the document generation operation for internal documents. Before generating, documents
 * using either of two printing template codes that are not linked to an ELNNV must have each
 * pledge container confined to a single cadastre territory. Failures are unwrapped, so the first
 * ValidationException or CSValidationException in the cause chain reaches the caller as it is.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.integration.CSValidationException;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(
        businessEntityClass = InternalDocument.class
)
public class InternalDocumentBusinessMethods {
    private static final Logger log = LoggerFactory.getLogger(InternalDocumentBusinessMethods.class.getName());
    private static final String METHOD_GENERATE = "generateDocumentService";

    @BusinessMethodDescriptor(
            methodKey = "generateDocumentService",
            nameUniv = "cscollateral/generateDocumentService",
            type = BusinessMethodType.OPERATION
    )
    WebdpOperationMethod<InternalDocument, InternalDocument> generateDocumentService() {
        return new WebdpOperationMethod<InternalDocument, InternalDocument>("generateDocumentService") {
            @Override
            protected InternalDocument doProcess(InternalDocument document) {
                try {
                    this.validateContainers(document);
                    CSDocumentManager documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                    documentManager.generateDocument(document, this.getExecutionContext());
                } catch (Exception e) {
                    // rethrow the first validation exception found in the cause chain
                    for(Throwable e2 = e; e2 != null && e2 != e2.getCause(); e2 = e2.getCause()) {
                        // At each level, ValidationException is checked before
                        // CSValidationException.
                        if (e2 instanceof ValidationException) {
                            throw (ValidationException)e2;
                        }

                        if (e2 instanceof CSValidationException) {
                            throw (CSValidationException)e2;
                        }
                    }

                    if (e instanceof RuntimeException) {
                        throw (RuntimeException)e;
                    }
                }

                return document;
            }

            // Runs only for a non-null document with no ELNNV and a template code of CLCD0116 or
            // CLCD0117; every other document passes without checks.
            private void validateContainers(InternalDocument document) {
                if (document != null && document.getElnnv() == null) {
                    String templatecode = document.getPrintingTemplateCode();
                    if (StringUtils.isNotEmpty(templatecode) && ("CLCD0116".equals(templatecode) || "CLCD0117".equals(templatecode))) {
                        ELNNVManager elnnvManager = EJBHelper.getInstance().getEjb(ELNNVManager.class);
                        Set<PrnRealEstatePledgeContainer> containers = document.getPrnRealEstatePledgeContainers();
                        // For a saved document whose container set is an unloaded proxy, the
                        // containers are fetched through the manager by document id. An unsaved
                        // document keeps its set as it is.
                        if (document.getId() != null && !Hibernate.isInitialized(containers)) {
                            containers = elnnvManager.fetchPrnRealEstatePledgeContainers(document.getId());
                        }

                        // A transient ELNNV is built only to carry the containers, so the
                        // manager's existing per-container territory check can be reused; it is
                        // never saved.
                        ELNNV containerHolder = new ELNNV();
                        containerHolder.setPrnRealEstatePledgeContainers(containers);
                        if (!elnnvManager.isOnlyOneCadastreTerritoryPerPledgeContainer(containerHolder)) {
                            // Reports message key EMSG423 when a container spans more than one
                            // cadastre territory.
                            throw new ValidationException("cscollateral/EMSG423", false, null);
                        }
                    }
                }
            }
        };
    }
}
