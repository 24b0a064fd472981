/*
 * Exercises the document-indexing search of CSDocumentIndexingManagerBean for a corporate client
 * identified by CLUID, with JNovak signed in through a JUnit rule. The search helper builds a
 * request for the collateral domain's Indexing operation against the CORPORATE repository,
 * searching by partner. Each request has a freshly saved empty collateral attached. The test
 * compares what client 2002 and client 1002 get back.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colmanapi.documents.CSDocumentIndexingManager;
import cz.talberia.colmanapi.documents.SearchDocumentsRequest;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The CORPORATE document-indexing search: types from GenericDocumentTypeFilterRule, repositories from DocumentRepositorySelector. */
public class DocumentIndexingSearchTest {

    /**
     * Applied around each test method as a JUnit rule, signing in JNovak.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    private static List<ExternalDocument> search(String cluid) throws Exception {
        SearchDocumentsRequest request = new SearchDocumentsRequest();
        // The partner is an unsaved organization that carries only the CLUID and the CORPORATE
        // category.
        Organization client = new Organization();
        client.setCluid(cluid);
        client.setClientCategory("CORPORATE");
        request.setPartner(client);
        request.setDomain("collateral");
        request.setOperation("Indexing");
        // Each search saves a new empty collateral, so every call adds one collateral row.
        request.setCollaterals(Collections.singleton(ContainerTestSupport.crud().save(new Collateral(), ContainerTestSupport.systemContext())));
        request.setRepository(SearchDocumentsRequest.Repository.CORPORATE);
        request.setSearchBy(SearchDocumentsRequest.SearchBy.PARTNER);
        return ContainerTestSupport.lookup("CSDocumentIndexingManagerBean", CSDocumentIndexingManager.class)
                .searchDocumentsForIndexing(request, ContainerTestSupport.systemContext());
    }

    /** Client 2002 has a published pledge agreement (DOC-102) and its signed scan (DOC-103) under one number in the DMS. */
    @Test
    public void theScannedVersionOfAClientsAgreementIsFoundAndAClientWithoutDocumentsOfItsTypesFindsNone() throws Exception {
        List<ExternalDocument> found = search("2002");

        // Only one of the two documents that share the number comes back.
        assertEquals(1, found.size());
        assertEquals("DOC-103", found.get(0).getDocumentId());
        assertEquals("PLEDGE_AGREEMENT", found.get(0).getDocumentType());
        // documentState is read through the field helper rather than a getter; the expected value
        // marks the signed, scanned version, which is DOC-103.
        assertEquals("8_signed_SCANNED", ContainerTestSupport.field(found.get(0), "documentState"));
        assertEquals("2002", found.get(0).getDmsCluid());
        // A client with no documents of the allowed types gets an empty list, not null.
        assertTrue(search("1002").isEmpty());
    }
}
