/*
 * Runs the agreement document's finalize business method for two owners that differ only in client
 * category. For each, it checks the resulting state and whether a record was filed under the
 * document's DUID. finalizeFor saves an owner and creates an agreement document through the
 * document manager under a signed-in context. It then fills in DUID, document id and content,
 * saves the document, and looks the business method up by class and name before executing it.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.esbintegration.converter.RecordServiceWrapper;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BaseException;

/** The general agreement (stored in the DMS stand-in as DOC-100)'s "finalizeGeneralAgreementDocument" operation, found as the function executor finds it. */
public class FinalizeGeneralAgreementDocumentTest {

    /** A new agreement document of the owner, made as the UI makes one (its electronic signature left to the module's rule), then finalized. */
    private static Document finalizeFor(String clientCategory, String duid) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner owner = new Partner();
        owner.setClientCategory(clientCategory);
        owner = crud.save(owner, ContainerTestSupport.systemContext());
        Document type = new Document();
        type.setDocumentType("GENERAL_AGREEMENT");
        type.setDocumentRepository("DMS");
        // The authenticated user's id builds the execution context; it is put on the thread for
        // document creation and also passed to execute.
        MethodExecutionContext signedIn = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("JNovak", "heslo", null).getId());
        MethodExecutionContextTreadLocal.set(signedIn);
        try {
            AgreementDocument document = ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class)
                    .createAgreementDocument(type, owner, "cs");
            document.setDuid(duid);
            document.setDocumentId("DOC-100");
            document.setDocumentContent("general agreement".getBytes("UTF-8"));
            // The filled-in document is saved before finalizing, so the business method receives a
            // persisted entity.
            document = crud.save(document, ContainerTestSupport.systemContext());
            return BusinessMethods.<Document, Document>find(AgreementDocument.class, "finalizeGeneralAgreementDocument")
                    .execute(document, signedIn);
        } finally {
            // Clearing in finally keeps the signed-in context from staying on the thread when
            // creation or finalization throws.
            MethodExecutionContextTreadLocal.set(null);
        }
    }

    @Test
    public void aRetailOwnersAgreementIsFinalAndFiledAsARecordAndACorporateOwnersOnlyFinal() throws Exception {
        Document retail = finalizeFor(Partner.ClientCategories.RETAIL.getText(), "FGA-DUID-1");
        // A distinct DUID per owner lets the record lookups below tell the two agreements apart.
        Document corporate = finalizeFor(Partner.ClientCategories.CORPORATE.getText(), "FGA-DUID-2");

        assertEquals("final", retail.getState());
        assertEquals("final", corporate.getState());
        // Only the retail owner's agreement is expected as a record, found by its DUID and
        // carrying the ANALOG record form.
        assertEquals("FGA-DUID-1", new RecordServiceWrapper().getRecord("FGA-DUID-1").getRecord().getDuid());
        assertEquals("ANALOG", new RecordServiceWrapper().getRecord("FGA-DUID-1").getRecord().getRecordForm());
        // For the corporate DUID the lookup must throw a BaseException with the message getRecord
        // error; reaching fail means a record was filed.
        try {
            new RecordServiceWrapper().getRecord("FGA-DUID-2");
            fail("a corporate owner's agreement was filed as a record");
        } catch (BaseException e) {
            assertEquals("getRecord error", e.getMessage());
        }
    }
}
