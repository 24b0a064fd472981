/*
 * Tests document registration through the CollateralDocumentationService SOAP port. Each test
 * builds a Document identified in repository DMS and attaches collaterals, insurances or assets to
 * it. It then sends the document and checks the status and error codes together with what JPQL
 * queries find stored. The cases covered are a collateral, insurance or asset that cannot be found
 * (a warning on an OK result), a document the repository does not know (an error with nothing
 * stored), and the asset links a document delete removes.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralAssets;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Document;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.DocumentIdentification;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Documents;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Insurances;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsRequest;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsResponse;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.SourceSystem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.user.User;

public class CollateralDocumentationServiceImplTest {

    /**
     * Builds a document identified only by its id in repository DMS; callers attach collaterals,
     * insurances or assets afterwards.
     */
    private static Document document(String documentId) {
        Document document = new Document();
        DocumentIdentification id = new DocumentIdentification();
        id.setDocumentId(documentId);
        id.setDocumentRepository("DMS");
        document.setDocumentIdentification(id);
        return document;
    }

    /**
     * Example: register("DOC-100", "DOC-COL-404") sends one DMS document DOC-100 that is linked to
     * collateral DOC-COL-404 of source system SB.
     */
    private static RegisterDocumentsResponse register(String documentId, String collateralSourceId) throws Exception {
        Document document = document(documentId);
        Collateral collateral = new Collateral();
        collateral.setSourceCollateralId(collateralSourceId);
        SourceSystem system = new SourceSystem();
        system.setSystemId("SB");
        collateral.setSourceSystem(system);
        document.setCollaterals(new Collaterals());
        document.getCollaterals().getCollateral().add(collateral);
        return register(document);
    }

    /**
     * Wraps the single document in a RegisterDocumentsRequest and sends it through the SOAP port,
     * so the call passes through the web-service layer rather than going straight to a bean.
     */
    private static RegisterDocumentsResponse register(Document document) throws Exception {
        RegisterDocumentsRequest request = new RegisterDocumentsRequest();
        request.setDocuments(new Documents());
        request.getDocuments().getDocument().add(document);
        return ContainerTestSupport.soapPort(CollateralDocumentationServiceImpl.class, CollateralDocumentationService.class)
                .registerDocuments(request);
    }

    /**
     * Returns the names of every ExternalDocument stored under the id, or an empty list when none
     * was stored; documentId is bound to ?1.
     */
    private static List<String> storedNames(String documentId) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery(
                "select d.documentName from ExternalDocument d where d.documentId = ?1", documentId);
    }

    @Test
    public void aNewDmsDocumentIsStoredWithItsMetadataAndAnUnknownCollateralOnlyWarns() throws Exception {
        // The test never creates the collateral id, so the lookup is expected to miss.
        RegisterDocumentsResponse response = register("DOC-100", "DOC-COL-404");

        // The result stays OK while the first error carries COLLATERAL_NOT_FOUND, so a missing
        // collateral is reported without refusing the document.
        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
        assertEquals("COLLATERAL_NOT_FOUND", response.getStatus().getErrors().getError().get(0).getCode());
        // The request sets no document name, so the expected name comes from the service's side
        // and not from this test.
        assertEquals(java.util.Arrays.asList("Pledge agreement"), storedNames("DOC-100"));
    }

    @Test
    public void aDocumentTheRepositoryDoesNotKnowIsAnErrorAndNothingIsStored() throws Exception {
        // The repository id DOC-MISSING-1 is expected to be unknown, which turns the whole call
        // into ERR; storedNames then shows that no ExternalDocument row was written.
        RegisterDocumentsResponse response = register("DOC-MISSING-1", "DOC-COL-404");

        assertEquals(CSServiceResult.ERR, response.getStatus().getResult());
        assertEquals("DOC_REPOSITORY_ERROR", response.getStatus().getErrors().getError().get(0).getCode());
        assertEquals(0, storedNames("DOC-MISSING-1").size());
    }

    /** An insurance of company INS1 created as the insurance screen creates it; the document names it and one unknown contract. */
    @Test
    public void aDocumentOfAnInsuranceIsLinkedToTheInsuranceOfThatCompanyAndAnUnknownContractOnlyWarns() throws Exception {
        Insurance insurance = new Insurance();
        insurance.setInsuranceContractNumber("DOC-POJ-1");
        insurance.getDynamicFieldMap().put("insuranceCompanyCB", "INS1");
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        // The insurance state machine's create transition is started and then finished with the
        // same context, so the insurance is persisted through that transition rather than through
        // a plain crud save.
        stateMachines.finishTransition(stateMachines.startTransition(insurance, "cscollateral/InsuranceStateMachine", "create", tctx, false), tctx);
        Document document = document("DOC-105");
        document.setInsurances(new Insurances());
        // There are two entries for company INS1: DOC-POJ-1 matches the insurance just created,
        // and DOC-POJ-404 matches none.
        for (String contract : new String[] {"DOC-POJ-1", "DOC-POJ-404"}) {
            cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Insurance named =
                    new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Insurance();
            named.setInsuranceCompany("INS1");
            named.setInsuranceContractNumber(contract);
            document.getInsurances().getInsurance().add(named);
        }

        RegisterDocumentsResponse response = register(document);

        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
        // Exactly one error is expected, so the matched contract adds none and only the unknown
        // contract is reported.
        assertEquals(1, response.getStatus().getErrors().getError().size());
        assertEquals("INSURANCE_NOT_FOUND", response.getStatus().getErrors().getError().get(0).getCode());
        // The query joins the cluid of the linked insurance's company partner and the contract
        // number with a space; a single row shows one stored document linked to the created
        // insurance.
        assertEquals(java.util.Arrays.asList("3001 DOC-POJ-1"), ContainerTestSupport.crud().runJPQLQuery("select d.insurance.insuranceCompany.partner.cluid"
                + " || ' ' || d.insurance.insuranceContractNumber from ExternalDocument d where d.documentId = ?1", "DOC-105"));
    }

    /** DOC-102 names two assets of system SB and one unknown; the links are stored, then the document's delete drops them asset by asset. */
    @Test
    public void aDocumentOfTwoAssetsIsLinkedToBothAndItsDeleteRemovesTheLinks() throws Exception {
        Document document = document("DOC-102");
        document.setCollateralAssets(new CollateralAssets());
        for (String sourceId : new String[] {"DOC-AS-1", "DOC-AS-2", "DOC-AS-404"}) {
            // Only the first two ids are saved as MovableAssets of SB; the id ending in 404 is
            // still named in the request but has no asset behind it.
            if (!sourceId.endsWith("404")) {
                MovableAsset asset = new MovableAsset();
                asset.setSourceSystemID("SB");
                asset.setSourceID(sourceId);
                ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
            }
            cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralAsset named =
                    new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralAsset();
            named.setSourceAssetId(sourceId);
            named.setSourceSystem(new SourceSystem());
            named.getSourceSystem().setSystemId("SB");
            document.getCollateralAssets().getCollateralAsset().add(named);
        }

        RegisterDocumentsResponse response = register(document);

        assertEquals(CSServiceResult.OK, response.getStatus().getResult());
        // Only the first error is checked, and it is expected to be the miss for DOC-AS-404.
        assertEquals("COLLATERAL_ASSET_NOT_FOUND", response.getStatus().getErrors().getError().get(0).getCode());
        // Ordering by sourceID keeps the expected list stable whatever order the links come back
        // in.
        String linked = "select a.sourceID from ExternalDocument d join d.assets a where d.documentId = ?1 order by a.sourceID";
        assertEquals(java.util.Arrays.asList("DOC-AS-1", "DOC-AS-2"), ContainerTestSupport.crud().runJPQLQuery(linked, "DOC-102"));
        List<ExternalDocument> stored = ContainerTestSupport.crud().runJPQLQuery("from ExternalDocument d where d.documentId = ?1", "DOC-102");
        // The first entity the query returned is deleted through CSDocumentManagerBean, and the
        // query below then goes from the assets' side to show that no asset still points at a
        // document.
        ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class).delete(stored.get(0), ContainerTestSupport.systemContext());
        assertEquals(0, ContainerTestSupport.crud().runJPQLQuery(
                "select d from CollateralAsset a join a.documents d where a.sourceID in ('DOC-AS-1', 'DOC-AS-2')").size());
    }
}
