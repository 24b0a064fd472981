/*
 * Runs PrintingRules.getPrintingTemplateCode against the container for a signed-in user, then
 * reads the documents back to see what the call stored. Two saved documents cover the cases: one
 * with a template code, a name base and a .docx file name, one with only a type. Setup saves
 * through the system context, while the rule is called with the user, and signOut resets the
 * thread afterwards.
 */
package cz.talberia.colmanejb.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

/** The rule function printing.getPrintingTemplateCode, called on the thread of the signed-in user as a rule calls it. */
public class PrintingRulesTest {

    /**
     * Clears the thread's execution context so a later test on the same thread does not run with
     * this one's.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Saves through the system context and returns the saved copy, whose id is later used to read
     * it back.
     */
    private static InternalDocument document(CrudManager crud, Organization owner, String type, String template, String nameBase, String filename) {
        InternalDocument document = new InternalDocument();
        document.setDocumentType(type);
        document.setPrintingTemplateCode(template);
        document.setDocumentNameBase(nameBase);
        document.setFilename(filename);
        document.setOwnerInDms(owner);
        return crud.save(document, ContainerTestSupport.systemContext());
    }

    @Test
    public void eachDocumentGetsItsTemplateCodeAndItsNameAndMimeTypeAreCompleted() throws Exception {
        ContainerTestSupport.context();
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        CrudManager crud = ContainerTestSupport.crud();
        Organization owner = new Organization();
        // nanoTime keeps the cluid unique, so each run saves a new organization instead of meeting
        // one left by an earlier run.
        owner.setCluid("T27-PR-" + System.nanoTime());
        owner.setClientCategory("CORPORATE");
        owner.setLastFullUpdateFromCRM(new Date());
        owner = crud.save(owner, ContainerTestSupport.systemContext());
        InternalDocument agreement = document(crud, owner, "PLEDGE_AGREEMENT", "CLCD0112", "Zástavní smlouva T27", "t27-agreement.docx");
        InternalDocument protocol = document(crud, owner, "BOE_PROTOCOL", null, null, null);

        assertEquals("CLCD0112", PrintingRules.getPrintingTemplateCode(agreement, user));
        // A document without a template code gives null rather than failing.
        assertNull(PrintingRules.getPrintingTemplateCode(protocol, user));

        // The call also fills and stores name and MIME type. The agreement takes its name base and
        // the Word MIME type of its .docx file. The protocol, with neither, falls back to its
        // document type and application/pdf.
        Document storedAgreement = crud.find(Document.class, agreement.getId());
        assertEquals("Zástavní smlouva T27", storedAgreement.getDocumentName());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", storedAgreement.getMimeType());
        Document storedProtocol = crud.find(Document.class, protocol.getId());
        assertEquals("BOE_PROTOCOL", storedProtocol.getDocumentName());
        assertEquals("application/pdf", storedProtocol.getMimeType());
    }
}
