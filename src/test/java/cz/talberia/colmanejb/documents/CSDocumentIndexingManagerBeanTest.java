package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colmanapi.documents.CSDocumentIndexingManager;
import cz.talberia.colmanapi.documents.SearchDocumentsRequest;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;

/** Indexing a record of the record service (eSpis) by its DUID, as the indexing screen asks after the sign-in. */
public class CSDocumentIndexingManagerBeanTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    private static String refusal(CSDocumentIndexingManager bean, SearchDocumentsRequest request, MethodExecutionContext ctx) {
        try {
            bean.searchRetailMSEDocumentsForIndexing(request, ctx);
            fail("DUID " + request.getDuid() + " was offered for indexing");
            return null;
        } catch (ValidationException e) {
            return e.getValidationResults().get(0).getValidationMessageUnivId();
        }
    }

    @Test
    public void aRecordNotYetIndexedIsOfferedAsAnUnsavedDocumentAndIndexedOrUnknownOnesAreRefused() throws Exception {
        ContainerTestSupport.context();
        MethodExecutionContext ctx = new MethodExecutionContext(new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null).getId());
        CSDocumentIndexingManager bean = ContainerTestSupport.lookup("CSDocumentIndexingManagerBean", CSDocumentIndexingManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Organization client = new Organization();
        client.setCluid("2002");
        Collateral collateral = new Collateral();
        collateral.setCollateralID("T25-IDX-C1");
        ExternalDocument indexed = new ExternalDocument();
        indexed.setDuid("DUID-101");
        crud.save(indexed, ContainerTestSupport.systemContext());
        SearchDocumentsRequest request = new SearchDocumentsRequest();
        request.setPartner(crud.save(client, ContainerTestSupport.systemContext()));
        request.setDomain("COLLATERAL");
        request.getCollaterals().add(crud.save(collateral, ContainerTestSupport.systemContext()));
        request.setDuid("DUID-100");

        List<ExternalDocument> offered = bean.searchRetailMSEDocumentsForIndexing(request, ctx);

        assertEquals(1, offered.size());
        ExternalDocument document = offered.get(0);
        assertNull(document.getId());
        assertEquals("eSpis", document.getDocumentRepository());
        assertEquals("DUID-100", document.getCsDocumentNumber());
        assertEquals("REGISTERED", document.getRecordState());
        assertEquals("2002", document.getDmsCluid());
        assertEquals("T25-IDX-C1", document.getCollaterals().iterator().next().getCollateralID());
        request.setDuid("DUID-101");
        assertEquals("cscollateral/EMSG472", refusal(bean, request, ctx));
        request.setDuid("T25-NO-SUCH-DUID");
        assertEquals("cscollateral/EMSG471", refusal(bean, request, ctx));
    }
}
