package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService;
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
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LoanLimit;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ModelOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Receivable;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ReceivableOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SourceSystem;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.TypeSettings;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations.ENModelState;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/**
 * The ESB's registration of a loan application's collaterals (CPS: two loans, a pledged receivable and its pledge),
 * the pledge agreement registered from the DMS, then the model set active (the pledge preactivated, then activated), all over SOAP.
 */
public class RegisterCollateralsAndActivateModelTest {

    private static final String CPS = "CPS";

    private static SourceSystem system(String id) {
        SourceSystem system = new SourceSystem();
        system.setSystemId(id);
        return system;
    }

    private static ProductInstanceId loanId(String number) {
        ProductInstanceId id = new ProductInstanceId();
        id.setEvidenceNumber(number);
        id.setSourceSystem(system(CPS));
        return id;
    }

    /** Application appNo of client ownerCluid: loans key-L1 and key-L2, receivable key-A1 of ownerOfReceivable, pledge key-C1 on both loans. */
    private static RegisterCollateralsRequest application(String appNo, String key, String ownerCluid, String ownerOfReceivable, String collateralForm)
            throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        for (String cluid : new String[] {ownerCluid, ownerOfReceivable}) {
            Person client = new Person();
            client.setCluid(cluid);
            crud.save(client, ContainerTestSupport.systemContext());
        }
        RegisterCollateralsRequest request = new RegisterCollateralsRequest();
        ApplicationID application = new ApplicationID();
        application.setApplicationNumber(appNo);
        application.setSourceSystem(system(CPS));
        request.setApplication(application);
        request.setModelOwner(new ModelOwner());
        request.getModelOwner().setCluid(ownerCluid);
        request.setLoans(new Loans());
        Collateral pledge = new Collateral();
        pledge.setSourceCollateralId(key + "-C1");
        pledge.setSourceSystem(system(CPS));
        pledge.setAgreementNumber(key + "-AG");
        pledge.setSecuredLoans(new SecuredLoans());
        for (String number : new String[] {key + "-L1", key + "-L2"}) {
            Loan loan = new Loan();
            loan.setLoanid(loanId(number));
            loan.setLogicalProductCode("LOAN01");
            loan.setLoanLimit(new LoanLimit());
            loan.getLoanLimit().setLoanCurrency("CZK");
            loan.getLoanLimit().setRiskValue(new BigDecimal("100000"));
            request.getLoans().getLoan().add(loan);
            SecuredLoan secured = new SecuredLoan();
            secured.setLoanId(loanId(number));
            pledge.getSecuredLoans().getSecuredLoan().add(secured);
        }
        CollateralAsset receivable = new CollateralAsset();
        receivable.setSourceAssetId(key + "-A1");
        receivable.setSourceSystem(system(CPS));
        receivable.setCurrency("CZK");
        receivable.setTypeSettings(new TypeSettings());
        receivable.getTypeSettings().setCollateralForm(collateralForm);
        receivable.getTypeSettings().setCollateralSubCategory("REC_TRADE");
        receivable.setReceivable(new Receivable());
        receivable.getReceivable().setAccountPrefix("19");
        receivable.getReceivable().setAccountNumber("2000145399");
        receivable.getReceivable().setBankCode("0800");
        receivable.getReceivable().setReceivableOwner(new ReceivableOwner());
        receivable.getReceivable().getReceivableOwner().setCluid(ownerOfReceivable);
        request.setCollateralAssets(new CollateralAssets());
        request.getCollateralAssets().getCollateralAsset().add(receivable);
        CollateralAssetId assetId = new CollateralAssetId();
        assetId.setSourceAssetId(key + "-A1");
        assetId.setSourceSystem(system(CPS));
        pledge.setCollateralAssetIds(new CollateralAssetIds());
        pledge.getCollateralAssetIds().getCollateralAssetId().add(assetId);
        request.setCollaterals(new Collaterals());
        request.getCollaterals().getCollateral().add(pledge);
        return request;
    }

    private static CollateralManagingService port() throws Exception {
        return ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class);
    }

    private static List<Object> stored(String jpql, Object... values) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery(jpql, values);
    }

    /** The pledge agreement DOC-101 registered from the DMS to pledge key-C1, then the model of application appNo set active. */
    private static void documentAndSetActive(String appNo, String key, String ownerCluid) throws Exception {
        Document agreement = new Document();
        agreement.setDocumentIdentification(new DocumentIdentification());
        agreement.getDocumentIdentification().setDocumentId("DOC-101");
        agreement.getDocumentIdentification().setDocumentRepository("DMS");
        agreement.setCollaterals(new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collaterals());
        cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral documented =
                new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral();
        documented.setSourceCollateralId(key + "-C1");
        documented.setSourceSystem(new cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.SourceSystem());
        documented.getSourceSystem().setSystemId(CPS);
        agreement.getCollaterals().getCollateral().add(documented);
        RegisterDocumentsRequest documents = new RegisterDocumentsRequest();
        documents.setDocuments(new Documents());
        documents.getDocuments().getDocument().add(agreement);
        assertEquals(CSServiceResult.OK, ContainerTestSupport.soapPort(CollateralDocumentationServiceImpl.class, CollateralDocumentationService.class)
                .registerDocuments(documents).getStatus().getResult());

        SetModelStateRequest activate = new SetModelStateRequest();
        activate.setApplicationNumber(appNo);
        activate.setCluid(ownerCluid);
        activate.setSourceSystem(system(CPS));
        activate.setState(ENModelState.ACT);
        assertEquals(CSServiceResult.OK, port().setModelState(activate).getStatus().getResult());
    }

    @Test
    public void theRegisteredLoansAssetAndPledgeAreStoredAndThePledgeAndModelAreActivatedWhenTheModelIsSetActive() throws Exception {
        RegisterCollateralsResponse registered = port().registerCollaterals(application("REG-APP-1", "REG-1", "REG-OWNER-1", "REG-RECOW-1", "REC"));

        assertEquals(CSServiceResult.OK, registered.getStatus().getResult());
        assertEquals(Arrays.asList("approved REG-OWNER-1"), stored("select m.state || ' ' || m.partner.cluid from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-1"));
        assertEquals(Arrays.asList("REG-1-L1 CREATED CPS", "REG-1-L2 CREATED CPS"), stored(
                "select l.loanNumber || ' ' || l.state || ' ' || l.sourceSystemId from BasicLoan l where l.loanNumber like ?1 order by l.loanNumber", "REG-1-%"));
        assertEquals(Arrays.asList("REC01 30.00 REG-RECOW-1 2000145399"), stored("select a.collateralTypeSettings.collateralCode || ' ' || a.givenHaircut"
                + " || ' ' || a.owner.partner.cluid || ' ' || b.bankAccount from ReceivableAsset a join a.bankAccounts b where a.sourceID = ?1", "REG-1-A1"));
        assertEquals(Arrays.asList(2L), stored("select count(r) from RelationChangeItem r where r.collateral.sourceID = ?1 and r.collateral.state = 'approved'"
                + " and r.collateral.agreementNumber = 'REG-1-AG'", "REG-1-C1"));

        documentAndSetActive("REG-APP-1", "REG-1", "REG-OWNER-1");
        assertEquals(Arrays.asList("activated"), stored("select c.state from Collateral c where c.sourceID = ?1", "REG-1-C1"));
        assertEquals(Arrays.asList("activated"), stored("select m.state from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-1"));
    }

    @Test
    public void aPledgeOfVirtualLoansOnlyStaysPreactivatedAndItsModelApproved() throws Exception {
        assertEquals(CSServiceResult.OK, port().registerCollaterals(application("REG-APP-3", "REG-3", "REG-OWNER-3", "REG-RECOW-3", "REC"))
                .getStatus().getResult());
        CrudManager crud = ContainerTestSupport.crud();
        for (Object id : stored("select l.id from BasicLoan l where l.loanNumber like ?1", "REG-3-%")) {
            BasicLoan loan = crud.find(BasicLoan.class, (Long) id);
            loan.setVirtual(true);
            crud.save(loan, ContainerTestSupport.systemContext());
        }

        documentAndSetActive("REG-APP-3", "REG-3", "REG-OWNER-3");

        assertEquals(Arrays.asList("preactivated"), stored("select c.state from Collateral c where c.sourceID = ?1", "REG-3-C1"));
        assertEquals(Arrays.asList("approved"), stored("select m.state from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-3"));
    }

    @Test
    public void aCollateralFormTheCodeListDoesNotHoldIsRefusedAndNothingOfTheApplicationIsStored() throws Exception {
        RegisterCollateralsResponse refused = port().registerCollaterals(application("REG-APP-2", "REG-2", "REG-OWNER-2", "REG-RECOW-2", "RECX"));

        assertEquals(CSServiceResult.ERR, refused.getStatus().getResult());
        assertEquals("VALUE_NOT_IN_CODEBASE", refused.getStatus().getErrors().getError().get(0).getCode());
        assertEquals(Arrays.asList(0L), stored("select count(m) from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-2"));
        assertEquals(Arrays.asList(0L), stored("select count(l) from BasicLoan l where l.loanNumber like ?1", "REG-2-%"));
    }
}
