/*
 * Checks the two indexing searches of the document indexing bean. Each looks up an external
 * document by number for a client and collateral and offers it as an ExternalDocument not yet
 * saved. Each test authenticates a user, builds a request with a freshly saved client and
 * collateral, and searches in that user's context. The retail search refuses a number that is
 * already indexed or not found with a validation message, while the corporate search returns an
 * empty list in both cases.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colmanapi.documents.CSDocumentIndexingManager;
import cz.talberia.colmanapi.documents.SearchDocumentsRequest;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** Indexing a record of the record service (eSpis) or a document of the DMS (COLOS) by its number, as the indexing screen asks after the sign-in. */
public class CSDocumentIndexingManagerBeanTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * Returns the first validation message id of the refusal. fail throws, so the return null
     * after it is never reached.
     */
    private static String refusal(CSDocumentIndexingManager bean, SearchDocumentsRequest request, MethodExecutionContext ctx) {
        try {
            bean.searchRetailMSEDocumentsForIndexing(request, ctx);
            fail("DUID " + request.getDuid() + " was offered for indexing");
            return null;
        } catch (ValidationException e) {
            return e.getValidationResults().get(0).getValidationMessageUnivId();
        }
    }

    /** A request of client 2002 for a new collateral of the given id, in the given domain. */
    private static SearchDocumentsRequest request(String collateralId, String domain, String number) throws Exception {
        // The client's cluid, 2002, is what the offered document is expected to carry as its DMS
        // cluid.
        CrudManager crud = ContainerTestSupport.crud();
        Organization client = new Organization();
        client.setCluid("2002");
        Collateral collateral = new Collateral();
        collateral.setCollateralID(collateralId);
        SearchDocumentsRequest request = new SearchDocumentsRequest();
        request.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
        request.setDomain(domain);
        request.getCollaterals().add(crud.save(collateral, ContainerTestSupport.systemContext()));
        request.setDuid(number);
        return request;
    }

    /**
     * ContainerTestSupport.context() is called before authentication, and the returned context
     * carries the authenticated user's id.
     */
    private static MethodExecutionContext signIn() {
        ContainerTestSupport.context();
        return new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
    }

    @Test
    public void aRecordNotYetIndexedIsOfferedAsAnUnsavedDocumentAndIndexedOrUnknownOnesAreRefused() throws Exception {
        MethodExecutionContext ctx = signIn();
        CSDocumentIndexingManager bean = ContainerTestSupport.lookup("CSDocumentIndexingManagerBean", CSDocumentIndexingManager.class);
        ExternalDocument indexed = new ExternalDocument();
        indexed.setDuid("DUID-101");
        // DUID-101 is stored as already indexed, so a later request for it must be refused;
        // DUID-100 has no stored document.
        ContainerTestSupport.crud().save(indexed, ContainerTestSupport.systemContext());
        SearchDocumentsRequest request = request("T25-IDX-C1", "COLLATERAL", "DUID-100");

        List<ExternalDocument> offered = bean.searchRetailMSEDocumentsForIndexing(request, ctx);

        assertEquals(1, offered.size());
        ExternalDocument document = offered.get(0);
        // A null id shows the offered document was built but not saved.
        assertNull(document.getId());
        assertEquals("eSpis", document.getDocumentRepository());
        assertEquals("DUID-100", document.getCsDocumentNumber());
        assertEquals("REGISTERED", document.getRecordState());
        // These come from the request: the client's cluid here and, below, the collateral added to
        // the request.
        assertEquals("2002", document.getDmsCluid());
        assertEquals("T25-IDX-C1", document.getCollaterals().iterator().next().getCollateralID());
        request.setDuid("DUID-101");
        // The same request with the indexed number is refused with EMSG472, and with an unknown
        // number with EMSG471.
        assertEquals("cscollateral/EMSG472", refusal(bean, request, ctx));
        request.setDuid("T25-NO-SUCH-DUID");
        assertEquals("cscollateral/EMSG471", refusal(bean, request, ctx));
    }

    /** The DMS document CS-104 (DOC-104, client 2002) offered, indexed by the document's save, then no longer offered. */
    @Test
    public void aDmsDocumentFoundByItsNumberIsIndexedWithItsTypeAndStateAndIsNotOfferedAgain() throws Exception {
        MethodExecutionContext ctx = signIn();
        CSDocumentIndexingManager bean = ContainerTestSupport.lookup("CSDocumentIndexingManagerBean", CSDocumentIndexingManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // The domain is given in lower case here, while the first test passes it in upper case.
        SearchDocumentsRequest request = request("T27-IDX-C2", "collateral", "CS-104");
        request.setRepository(SearchDocumentsRequest.Repository.CORPORATE);
        request.getRetailRepositoryNames().add("DMS");

        List<ExternalDocument> offered = bean.searchCorporateDocumentsForIndexing(request, ctx);

        assertEquals(1, offered.size());
        // Indexing is done by the document's own save operation, found through BusinessMethods and
        // run in the user's context. The stored copy is then reloaded by id.
        Document indexed = BusinessMethods.<Document, Document>find(ExternalDocument.class, "saveBusinessEntityMethod").execute(offered.get(0), ctx);
        ExternalDocument stored = crud.find(ExternalDocument.class, indexed.getId());
        assertEquals("DOC-104", stored.getDocumentId());
        assertEquals("BOE_AGREEMENT", stored.getDocumentType());
        // No getter is used for the document state here, so it is read by field name.
        assertEquals("2_published", ContainerTestSupport.field(stored, "documentState"));
        assertEquals("CREATED", stored.getState());
        // The join query proves the collateral link was stored along with the document.
        assertEquals(1, crud.runJPQLQuery("select d from ExternalDocument d join d.collaterals c where d.id = ?1 and c.collateralID = ?2",
                stored.getId(), "T27-IDX-C2").size());
        // Once indexed, the same number is no longer offered, and an unknown number gives an empty
        // list rather than a refusal.
        assertTrue(bean.searchCorporateDocumentsForIndexing(request, ctx).isEmpty());
        request.setDuid("T27-NO-SUCH-NUMBER");
        assertTrue(bean.searchCorporateDocumentsForIndexing(request, ctx).isEmpty());
    }
}
