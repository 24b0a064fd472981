/*
 * Calls the collateral managing and collateral documentation SOAP ports with crafted requests and
 * compares the returned business errors to exact Czech texts, each written as "code: message".
 * Helpers store a model owner, build an application with loans given as number and currency pairs,
 * and wrap a document with collateral ids. refusal takes the first error of a registration, and
 * texts takes every error of a document registration, in the order returned. Each test uses its
 * own application and loan numbers, so its stored data does not clash with the other tests.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Document;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.DocumentIdentification;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Documents;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ApplicationID;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetIds;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssets;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LoanLimit;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ModelOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SourceSystem;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.TypeSettings;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The texts of the errors and warnings the inbound services answer the ESB with, in the ESB user's language (cs). */
public class BusinessErrorTextsTest {

    /**
     * A new SourceSystem with id "CPS" on each call, so no two request parts share one instance.
     */
    private static SourceSystem cps() {
        SourceSystem system = new SourceSystem();
        system.setSystemId("CPS");
        return system;
    }

    /** Application appNo of a stored client, with loans of the given numbers and currencies (number, currency, ...). */
    private static RegisterCollateralsRequest application(String appNo, String... loans) throws Exception {
        // The owner is saved first so the request's model owner refers to a stored client by
        // cluid.
        Person owner = new Person();
        owner.setCluid(appNo + "-OWNER");
        ContainerTestSupport.crud().save(owner, ContainerTestSupport.systemContext());
        RegisterCollateralsRequest request = new RegisterCollateralsRequest();
        request.setApplication(new ApplicationID());
        request.getApplication().setApplicationNumber(appNo);
        request.getApplication().setSourceSystem(cps());
        request.setModelOwner(new ModelOwner());
        request.getModelOwner().setCluid(owner.getCluid());
        request.setLoans(new Loans());
        // The varargs are read in pairs: loans[i] is the evidence number and loans[i + 1] the
        // currency, so ("L1", "CZK", "L2", "XYZ") makes two loans. An odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < loans.length; i += 2) {
            Loan loan = new Loan();
            loan.setLoanid(new ProductInstanceId());
            loan.getLoanid().setEvidenceNumber(loans[i]);
            loan.getLoanid().setSourceSystem(cps());
            // Every loan gets the logical product code "LOAN01"; only the number and currency
            // vary.
            loan.setLogicalProductCode("LOAN01");
            loan.setLoanLimit(new LoanLimit());
            loan.getLoanLimit().setLoanCurrency(loans[i + 1]);
            request.getLoans().getLoan().add(loan);
        }
        return request;
    }

    /**
     * Registers through the SOAP port and formats only the first error as "code: message"; it
     * expects the status to hold at least one error.
     */
    private static String refusal(RegisterCollateralsRequest request) throws Exception {
        BusinessError error = ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class)
                .registerCollaterals(request).getStatus().getErrors().getError().get(0);
        return error.getCode() + ": " + error.getMessage();
    }

    /**
     * Keeps every error, in the order the service returned them, in the same "code: message" form
     * as refusal.
     */
    private static List<String> texts(BusinessErrors errors) {
        List<String> texts = new ArrayList<>();
        for (BusinessError error : errors.getError()) {
            texts.add(error.getCode() + ": " + error.getMessage());
        }
        return texts;
    }

    /**
     * Builds one document in repository "DMS" that lists the given collaterals, each with source
     * system "SB", and returns the status errors of registering it.
     */
    private static BusinessErrors documentOf(String documentId, String... collateralIds) throws Exception {
        Document document = new Document();
        document.setDocumentIdentification(new DocumentIdentification());
        document.getDocumentIdentification().setDocumentId(documentId);
        document.getDocumentIdentification().setDocumentRepository("DMS");
        document.setCollaterals(new Collaterals());
        for (String id : collateralIds) {
            cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral collateral =
                    new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral();
            collateral.setSourceCollateralId(id);
            collateral.setSourceSystem(new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.SourceSystem());
            collateral.getSourceSystem().setSystemId("SB");
            document.getCollaterals().getCollateral().add(collateral);
        }
        RegisterDocumentsRequest request = new RegisterDocumentsRequest();
        request.setDocuments(new Documents());
        request.getDocuments().getDocument().add(document);
        return ContainerTestSupport.soapPort(CollateralDocumentationServiceImpl.class, CollateralDocumentationService.class)
                .registerDocuments(request).getStatus().getErrors();
    }

    @Test
    public void aRefusedRegistrationOfCollateralsNamesTheValuesAtFault() throws Exception {
        // The second loan's currency XYZ is refused, and the message names both the value and the
        // code list it is missing from.
        assertEquals("VALUE_NOT_IN_CODEBASE: Hodnota XYZ není v číselníku CBCOL_Currency",
                refusal(application("ERT-APP-1", "ERT-1-L1", "CZK", "ERT-1-L2", "XYZ")));
        // Two loans with the same number ERT-2-L1 are refused, with that number in the message.
        assertEquals("MORE_LOANS_SAME_LOAN_NUMBER: Číslo úvěru ERT-2-L1 má v žádosti více úvěrů",
                refusal(application("ERT-APP-2", "ERT-2-L1", "CZK", "ERT-2-L1", "CZK")));
        // A valid one-loan application plus an asset that no collateral refers to, which is
        // refused by naming the asset id.
        RegisterCollateralsRequest orphan = application("ERT-APP-3", "ERT-3-L1", "CZK");
        CollateralAsset asset = new CollateralAsset();
        asset.setSourceAssetId("ERT-3-A1");
        asset.setSourceSystem(cps());
        orphan.setCollateralAssets(new CollateralAssets());
        orphan.getCollateralAssets().getCollateralAsset().add(asset);
        assertEquals("ASSET_WITHOUT_COLLATERAL: Majetek ERT-3-A1 není v žádném zajištění", refusal(orphan));
    }

    @Test
    public void aLoanOfAnotherClientIsRefusedWithItsText() throws Exception {
        // The loan ERT-4-L1 is stored as active with another person as main debtor, before the
        // application that cites the same number is built.
        Person other = new Person();
        other.setCluid("ERT-4-OTHER");
        cz.talberia.colman.model.loan.Loan booked = new cz.talberia.colman.model.loan.Loan();
        booked.setLoanNumber("ERT-4-L1");
        booked.setSourceSystemId("CPS");
        booked.setState("active");
        booked.setMainDebtor(new PartnerLoanRole());
        booked.getMainDebtor().setPartner(ContainerTestSupport.crud().save(other, ContainerTestSupport.systemContext()));
        ContainerTestSupport.crud().save(booked, ContainerTestSupport.systemContext());
        // The application's owner is a different stored person from the loan's main debtor.
        RegisterCollateralsRequest request = application("ERT-APP-4", "ERT-4-L1", "CZK");
        CollateralAsset asset = new CollateralAsset();
        asset.setSourceAssetId("ERT-4-A1");
        asset.setSourceSystem(cps());
        asset.setTypeSettings(new TypeSettings());
        asset.getTypeSettings().setCollateralForm("GUA");
        asset.getTypeSettings().setCollateralSubCategory("GUA_PERSONAL");
        request.setCollateralAssets(new CollateralAssets());
        request.getCollateralAssets().getCollateralAsset().add(asset);
        // The pledge ties the asset ERT-4-A1 to the application's only loan, so the registration
        // reaches the check on that loan's client.
        Collateral pledge = new Collateral();
        pledge.setSourceCollateralId("ERT-4-C1");
        pledge.setSourceSystem(cps());
        pledge.setCollateralAssetIds(new CollateralAssetIds());
        pledge.getCollateralAssetIds().getCollateralAssetId().add(new CollateralAssetId());
        pledge.getCollateralAssetIds().getCollateralAssetId().get(0).setSourceAssetId("ERT-4-A1");
        pledge.getCollateralAssetIds().getCollateralAssetId().get(0).setSourceSystem(cps());
        pledge.setSecuredLoans(new SecuredLoans());
        pledge.getSecuredLoans().getSecuredLoan().add(new SecuredLoan());
        // Reuses the loan id object of the request's loan, so the secured loan matches it by
        // number and source system.
        pledge.getSecuredLoans().getSecuredLoan().get(0).setLoanId(request.getLoans().getLoan().get(0).getLoanid());
        request.setCollaterals(new cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collaterals());
        request.getCollaterals().getCollateral().add(pledge);

        // The loan is refused because its stored main debtor is not the model's client.
        assertEquals("LOAN_OF_A_DIFFERENT_CLIENT: Hlavní dlužník úvěru není klientem modelu", refusal(request));
    }

    @Test
    public void aRegisteredDocumentWarnsOfEachUnknownCollateralAndAnUnknownDocumentIsNamed() throws Exception {
        // Each unknown collateral gets its own warning, in request order, naming the collateral id
        // and the system SB.
        assertEquals(java.util.Arrays.asList("COLLATERAL_NOT_FOUND: Zajištění ERT-COL-1 systému SB nebylo nalezeno",
                "COLLATERAL_NOT_FOUND: Zajištění ERT-COL-2 systému SB nebylo nalezeno"), texts(documentOf("DOC-101", "ERT-COL-1", "ERT-COL-2")));
        // A document id the repository cannot load gives one error naming the document and DMS,
        // and no collateral warning for ERT-COL-3 appears in the list.
        assertEquals(java.util.Arrays.asList("DOC_REPOSITORY_ERROR: Dokument ERT-DOC-404 se nepodařilo načíst z úložiště DMS (záznam null)"),
                texts(documentOf("ERT-DOC-404", "ERT-COL-3")));
    }
}
