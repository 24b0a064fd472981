/*
 * Checks which document types CSDocumentManagerBean offers for a client, and which printing
 * template it gives a pledge agreement, for a corporate and a retail client. The test captures the
 * thread's method execution context, signs JNovak in through CSCollateralLoginHandler, and
 * restores the captured context afterwards. Types are requested with an unsaved InternalDocument
 * carrying the DMS owner and, optionally, the preparing actor and collateral state. The template
 * lookup saves the offered pledge-agreement type as a document and checks its stored mime type and
 * name.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;

/**
 * The document types a client's documents may take (seeded GenericDocumentTypeFilterRule) and the template code of a
 * document of such a type (GenericDocumentPropertiesRule, FileMimeTypeRule, PrintingTemplateCode); the types narrowed by
 * who prepares the document and the state of its collateral.
 */
public class DocumentTypesAndTemplateTest {

    /**
     * Context present before the test, put back after it.
     */
    private MethodExecutionContext previous;

    /**
     * Returned by authentication and passed to every bean call.
     */
    private User user;

    @Before
    public void signIn() throws Exception {
        // Captured before the setup calls, so the after method can restore it.
        previous = MethodExecutionContextTreadLocal.get();
        ContainerTestSupport.context();
        user = new CSCollateralLoginHandler().authenticate("JNovak", "heslo", null);
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(previous);
    }

    private static CSDocumentManager bean() throws Exception {
        return ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class);
    }

    /** A client whose data the CRM gave a moment ago. */
    private static Partner client(Partner client, String category) throws Exception {
        // The nanoTime suffix gives every created client its own CLUID across calls and runs.
        client.setCluid("R20-DT-" + System.nanoTime());
        client.setClientCategory(category);
        client.setLastFullUpdateFromCRM(new Date());
        return ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
    }

    private List<Document> typesFor(Partner client) throws Exception {
        return typesFor(client, null, null);
    }

    /** The types of a document prepared by the given actor for a collateral in the given state (null: any). */
    private List<Document> typesFor(Partner client, String preparedBy, String collateralState) throws Exception {
        InternalDocument request = new InternalDocument();
        request.setOwnerInDms(client);
        request.setPreparedByActors(preparedBy);
        request.setCollateralState(collateralState);
        return bean().getDocumentTypes(request, user, ContainerTestSupport.systemContext());
    }

    private String templateOfPledgeAgreement(Partner client) throws Exception {
        // Takes the first offered type whose document type is PLEDGE_AGREEMENT; get() throws if
        // none is offered.
        Document pledge = typesFor(client).stream().filter(t -> "PLEDGE_AGREEMENT".equals(t.getDocumentType())).findFirst().get();
        pledge.setOwnerInDms(client);
        // The type entity gets the client as DMS owner and is saved, so the template lookup works
        // on a stored document.
        pledge = ContainerTestSupport.crud().save(pledge, ContainerTestSupport.systemContext());
        String template = bean().getPrintingTemplateCode(pledge, user, ContainerTestSupport.systemContext());
        // Reads the document back to show that the template lookup also stored its mime type and
        // name.
        Document stored = ContainerTestSupport.crud().find(Document.class, pledge.getId());
        assertEquals("application/pdf", stored.getMimeType());
        assertEquals("PLEDGE_AGREEMENT", stored.getDocumentName());
        return template;
    }

    @Test
    public void aCorporateAndARetailClientGetTheTypesAndTemplatesOfTheirSegment() throws Exception {
        Partner corporate = client(new Organization(), "CORPORATE");
        Partner retail = client(new Person(), "RETAIL");

        List<String> corporateTypes = typesFor(corporate).stream().map(Document::getDocumentType).collect(Collectors.toList());
        // A corporate client is offered exactly three types, namely the three listed below.
        assertEquals(3, corporateTypes.size());
        assertTrue(corporateTypes.containsAll(java.util.Arrays.asList("PLEDGE_AGREEMENT", "BOE_AGREEMENT", "BOE_PROTOCOL")));
        assertEquals("CLCD0112", templateOfPledgeAgreement(corporate));
        // The retail client's pledge agreement gets a different template code from the corporate
        // one.
        assertEquals("CMSE0110", templateOfPledgeAgreement(retail));
        // With no client as owner, no type is offered.
        assertTrue(typesFor(null).isEmpty());
        // Prepared by the client on a terminated collateral, only BOE_PROTOCOL of the three
        // remains. Prepared by the bank on an activated collateral, all three stay.
        List<Document> byTheClientOnATerminatedCollateral = typesFor(corporate, "CLIENT", "terminated");
        assertEquals(1, byTheClientOnATerminatedCollateral.size());
        assertEquals("BOE_PROTOCOL", byTheClientOnATerminatedCollateral.get(0).getDocumentType());
        assertEquals(3, typesFor(corporate, "BANK", "activated").size());
    }
}
