/*
 * Drives the collateral managing SOAP service end to end inside the container. Helper methods
 * build a RegisterCollateralsRequest for one application: two loans, one asset and one pledge
 * covering both loans. They store the Persons the request names beforehand and can book the loans
 * in CPS first. Each test registers the request, then checks the stored entities with JPQL that
 * concatenates several fields into one string per row. Some tests go on to register the pledge
 * agreement and set the model active, run a valuation, read real-estate asset data or draw the
 * model's snapshot graph. Each test uses its own key, application number and cluids, so its
 * queries select only its own rows.
 */
package cz.talberia.colmanejb.modeling.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Document;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.DocumentIdentification;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Documents;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ApplicationID;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Avals;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BillOfExchange;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BoeAval;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BoeEmittor;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetIds;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssets;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingService;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Evaluation;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.FunctionalUnit;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.FunctionalUnitItems;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Guarantee;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Guarantor;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.InsuranceCompany;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.InsuredPerson;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LifeInsurance;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LoanLimit;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Lot;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ModelOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.NonRootRealEstates;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificate;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateContainer;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntries;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateRef;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificates;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateAssetItem;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstates;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Receivable;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ReceivableOwner;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SourceSystem;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.TypeSettings;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataRequest;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.GetREAssetDataResponse;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RECollateralEvaluationService;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations.ENModelState;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphConverter;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.valuation.evaluationRequest.RECollateralEvaluationServiceImpl;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.user.User;

/**
 * The ESB's registration of a loan application's collaterals (CPS: two loans, a pledged receivable and its pledge),
 * the pledge agreement registered from the DMS, then the model set active (the pledge preactivated, then activated), all over SOAP.
 */
public class RegisterCollateralsAndActivateModelTest {

    /**
     * Source system id of the loans, the asset and the pledge in every request. It is also the
     * sourceSystemId the booked loans are stored with, so registration can match them to the
     * requested loans.
     */
    private static final String CPS = "CPS";

    /**
     * JUnit applies this rule around each test method. It comes from the shared container support.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Builds a new SourceSystem on each call, so no two request elements share one instance.
     * Changing one of them later, as the backend-loan test does, touches no other element.
     */
    private static SourceSystem system(String id) {
        SourceSystem system = new SourceSystem();
        system.setSystemId(id);
        return system;
    }

    /**
     * Used both for each Loan's id and for the pledge's SecuredLoan id. The pledge therefore names
     * its loans by the same evidence number and CPS system the loans carry.
     */
    private static ProductInstanceId loanId(String number) {
        ProductInstanceId id = new ProductInstanceId();
        id.setEvidenceNumber(number);
        id.setSourceSystem(system(CPS));
        return id;
    }

    /** Persons of the given cluids, stored as the clients of an application. */
    private static void clients(String... cluids) throws Exception {
        // Each cluid is saved as a new Person, with no check for one already stored. This is why
        // callers pass cluids that no other call in the same test has saved.
        for (String cluid : cluids) {
            Person client = new Person();
            client.setCluid(cluid);
            ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        }
    }

    /** Asset key-A1 in CZK of the collateral form and subcategory given. */
    private static CollateralAsset asset(String key, String collateralForm, String subCategory) {
        CollateralAsset asset = new CollateralAsset();
        asset.setSourceAssetId(key + "-A1");
        asset.setSourceSystem(system(CPS));
        asset.setCurrency("CZK");
        asset.setTypeSettings(new TypeSettings());
        asset.getTypeSettings().setCollateralForm(collateralForm);
        asset.getTypeSettings().setCollateralSubCategory(subCategory);
        return asset;
    }

    /** Application appNo of client ownerCluid: loans key-L1 and key-L2, receivable key-A1 of ownerOfReceivable, pledge key-C1 on both loans. */
    private static RegisterCollateralsRequest application(String appNo, String key, String ownerCluid, String ownerOfReceivable, String collateralForm)
            throws Exception {
        // The receivable's owner must exist as a Person before registration, so it is stored
        // before the request is even built.
        clients(ownerOfReceivable);
        CollateralAsset receivable = asset(key, collateralForm, "REC_TRADE");
        receivable.setReceivable(new Receivable());
        receivable.getReceivable().setAccountPrefix("19");
        receivable.getReceivable().setAccountNumber("2000145399");
        receivable.getReceivable().setBankCode("0800");
        receivable.getReceivable().setReceivableOwner(new ReceivableOwner());
        receivable.getReceivable().getReceivableOwner().setCluid(ownerOfReceivable);
        // Hands the built receivable to the general overload, which also stores the model owner
        // and wraps the asset into loans and a pledge.
        return application(appNo, key, ownerCluid, receivable);
    }

    /** Application appNo of client ownerCluid: loans key-L1 and key-L2, the asset, pledge key-C1 on both loans. */
    private static RegisterCollateralsRequest application(String appNo, String key, String ownerCluid, CollateralAsset asset) throws Exception {
        // Stores the model owner first. booked() later looks this Person up, so it may only run
        // after an application(...) call for the same owner.
        clients(ownerCluid);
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
        // Two loans of 100000 CZK risk value each. Each is added both to the request's loans and
        // to the pledge's secured loans, so one pledge covers both. The first test accordingly
        // expects two relation change items for it.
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
        request.setCollateralAssets(new CollateralAssets());
        request.getCollateralAssets().getCollateralAsset().add(asset);
        // key + "-A1" equals the sourceAssetId that asset() sets. This is how the pledge names the
        // single asset in the request, whatever kind of asset the caller passed.
        CollateralAssetId assetId = new CollateralAssetId();
        assetId.setSourceAssetId(key + "-A1");
        assetId.setSourceSystem(system(CPS));
        pledge.setCollateralAssetIds(new CollateralAssetIds());
        pledge.getCollateralAssetIds().getCollateralAssetId().add(assetId);
        request.setCollaterals(new Collaterals());
        request.getCollaterals().getCollateral().add(pledge);
        return request;
    }

    /** Loans key-L1 and key-L2 of the client ownerCluid booked in CPS, as the loan merge stores them (not virtual). */
    private static void booked(String key, String ownerCluid) throws Exception {
        // get(0) throws if no Person with this cluid is stored. The owner must already have been
        // saved, which application(...) does.
        Person debtor = (Person) stored("select p from Person p where p.cluid = ?1", ownerCluid).get(0);
        for (String number : new String[] {key + "-L1", key + "-L2"}) {
            // The persistence Loan entity, spelled out in full because the simple name Loan refers
            // to the SOAP contract type imported above.
            cz.talberia.colman.model.loan.Loan loan = new cz.talberia.colman.model.loan.Loan();
            loan.setLoanNumber(number);
            loan.setSourceSystemId(CPS);
            loan.setLogicalProductCode("LOAN01");
            // State "active", not virtual, with the same number and source system as the requested
            // loans. The first test then expects registration to select these rows instead of
            // creating new ones.
            loan.setState("active");
            loan.setCurrency("CZK");
            loan.setRiskValue(new BigDecimal("100000"));
            // Current limit and both base-currency amounts copy the risk value, so every amount on
            // the booked loan is 100000 CZK.
            loan.setCurrentLimit(loan.getRiskValue());
            loan.setRiskValueBCCY(loan.getRiskValue());
            loan.setCurrentLimitBCCY(loan.getRiskValue());
            // The owner becomes the main debtor of both booked loans.
            loan.setMainDebtor(new PartnerLoanRole());
            loan.getMainDebtor().setPartner(debtor);
            ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
        }
    }

    private static CollateralManagingService port() throws Exception {
        // Each call returns the SOAP client of the managing service as the container support
        // publishes it.
        return ContainerTestSupport.soapPort(CollateralManagingServiceImpl.class, CollateralManagingService.class);
    }

    /** Registers the application over SOAP and expects it answered OK (else the first error's text is shown). */
    private static void register(RegisterCollateralsRequest request) throws Exception {
        RegisterCollateralsResponse answer = port().registerCollaterals(request);
        // This JUnit overload takes the failure message first. It is null when the status has no
        // errors; otherwise it is the first error's message, so a failed registration reports why.
        assertEquals(answer.getStatus().getErrors() == null ? null : answer.getStatus().getErrors().getError().get(0).getMessage(),
                CSServiceResult.OK, answer.getStatus().getResult());
    }

    private static List<Object> stored(String jpql, Object... values) throws Exception {
        // Values bind to the positional parameters ?1, ?2 … in order. The rows come back as a
        // List<Object>, which the tests compare directly with Arrays.asList of expected values.
        return ContainerTestSupport.crud().runJPQLQuery(jpql, values);
    }

    /** The pledge agreement DOC-101 registered from the DMS to pledge key-C1, then the model of application appNo set active. */
    private static void documentAndSetActive(String appNo, String key, String ownerCluid) throws Exception {
        // The agreement is registered through the documentation service, not the managing service.
        // It reaches the pledge only through the source collateral id key-C1 and the CPS system
        // set below.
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
        // The documentation answer must be OK before the state change is attempted, so a failure
        // here is not mistaken for a failed activation.
        assertEquals(CSServiceResult.OK, ContainerTestSupport.soapPort(CollateralDocumentationServiceImpl.class, CollateralDocumentationService.class)
                .registerDocuments(documents).getStatus().getResult());

        // The model is addressed by application number, owner cluid and source system, the same
        // three values the registration used. ACT is the requested target state.
        SetModelStateRequest activate = new SetModelStateRequest();
        activate.setApplicationNumber(appNo);
        activate.setCluid(ownerCluid);
        activate.setSourceSystem(system(CPS));
        activate.setState(ENModelState.ACT);
        assertEquals(CSServiceResult.OK, port().setModelState(activate).getStatus().getResult());
    }

    @Test
    public void theBookedLoansAssetAndPledgeOfTheApplicationAreStoredAndThePledgeAndModelAreActivatedWhenTheModelIsSetActive() throws Exception {
        // The request is built first because it stores the owner Person that booked() reads back.
        RegisterCollateralsRequest request = application("REG-APP-1", "REG-1", "REG-OWNER-1", "REG-RECOW-1", "REC");
        // Booking before registration makes the two loans existing non-virtual ones. The assertion
        // below expects them as "selectedLoan" change items, where the backend-loan test's
        // unbooked ones come out as "new".
        booked("REG-1", "REG-OWNER-1");
        register(request);

        // || concatenates the fields, so each row comes back as one string. The new model is
        // expected in state approved, with the owner as its partner.
        assertEquals(Arrays.asList("approved REG-OWNER-1"), stored("select m.state || ' ' || m.partner.cluid from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-1"));
        assertEquals(Arrays.asList("REG-1-L1 selectedLoan", "REG-1-L2 selectedLoan"), stored("select c.loan.loanNumber || ' ' || c.changeType"
                + " from LoanChangeItem c where c.loan.loanNumber like ?1 order by c.loan.loanNumber", "REG-1-%"));
        // The expected collateral code and a given haircut of 0.30 are derived by registration
        // from form REC and subcategory REC_TRADE. The bank account row is expected to carry the
        // number and bank code, without the "19" prefix.
        assertEquals(Arrays.asList("RC01 0.30 REG-RECOW-1 2000145399 0800"), stored("select a.collateralTypeSettings.collateralCode || ' ' || a.givenHaircut"
                + " || ' ' || a.owner.partner.cluid || ' ' || b.bankAccount || ' ' || b.bankCode from ReceivableAsset a join a.bankAccounts b where a.sourceID = ?1", "REG-1-A1"));
        // Counts one relation change item per secured loan, so 2. It also requires the pledge to
        // be approved and to keep the agreement number key-AG.
        assertEquals(Arrays.asList(2L), stored("select count(r) from RelationChangeItem r where r.collateral.sourceID = ?1 and r.collateral.state = 'approved'"
                + " and r.collateral.agreementNumber = 'REG-1-AG'", "REG-1-C1"));

        documentAndSetActive("REG-APP-1", "REG-1", "REG-OWNER-1");
        // With booked loans, setting the model active is expected to move both the pledge and the
        // model to activated.
        assertEquals(Arrays.asList("activated"), stored("select c.state from Collateral c where c.sourceID = ?1", "REG-1-C1"));
        assertEquals(Arrays.asList("activated"), stored("select m.state from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-1"));
    }

    @Test
    public void theLoansAnApplicationBringsAreStoredModelledAndTheirPledgeStaysPreactivatedAndItsModelApproved() throws Exception {
        // The same application, but with no loans booked beforehand.
        assertEquals(CSServiceResult.OK, port().registerCollaterals(application("REG-APP-3", "REG-3", "REG-OWNER-3", "REG-RECOW-3", "REC"))
                .getStatus().getResult());
        // Without booked loans, registration is expected to store each requested loan itself as a
        // virtual loan in state CREATED, still tied to CPS.
        assertEquals(Arrays.asList("REG-3-L1 CREATED CPS", "REG-3-L2 CREATED CPS"), stored("select l.loanNumber || ' ' || l.state || ' ' || l.sourceSystemId"
                + " from BasicLoan l where l.loanNumber like ?1 and l.virtual = true order by l.loanNumber", "REG-3-%"));

        documentAndSetActive("REG-APP-3", "REG-3", "REG-OWNER-3");

        // Compared with the first test, the only difference is that the loans were not booked.
        // Here the pledge is expected to stop at preactivated and the model to stay approved.
        assertEquals(Arrays.asList("preactivated"), stored("select c.state from Collateral c where c.sourceID = ?1", "REG-3-C1"));
        assertEquals(Arrays.asList("approved"), stored("select m.state from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-3"));
    }

    @Test
    public void aLoanTheBackendHoldsIsStoredBookedBesideTheModelledLoansOfTheApplication() throws Exception {
        // Partner 2001 is fetched through the partner manager before registering. The assertion
        // below expects it as the main debtor of the backend loan.
        ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).getPartner("2001", ContainerTestSupport.systemContext(), false);
        RegisterCollateralsRequest request = application("REG-APP-11", "REG-11", "REG-OWNER-11", "REG-RECOW-11", "REC");
        Loan backendLoan = new Loan();
        // loanId builds a fresh id, so switching its source system to SB changes only this loan.
        // The pledge's secured loans stay the two CPS loans.
        backendLoan.setLoanid(loanId("LN-0001"));
        backendLoan.getLoanid().setSourceSystem(system("SB"));
        // The backend loan carries only its id: no product code and no limit. It is not among the
        // loans the pledge secures.
        request.getLoans().getLoan().add(backendLoan);
        register(request);

        // The description, type and debtor all come from the service side, since the request sets
        // none of them, and the loan is expected to be stored as non-virtual.
        assertEquals(Arrays.asList("FALSE Úvěr LN-0001 INVESTMENT_LOAN 2001"), stored("select l.virtual || ' ' || l.description || ' ' || l.type"
                + " || ' ' || l.mainDebtor.partner.cluid from BasicLoan l where l.loanNumber = ?1", "LN-0001"));
        // The backend loan is expected as "selectedLoan", while the application's own unbooked
        // loans are "new". Ordering by loan number makes "LN-…" come before "REG-…".
        assertEquals(Arrays.asList("LN-0001 selectedLoan", "REG-11-L1 new", "REG-11-L2 new"), stored("select c.loan.loanNumber || ' ' || c.changeType"
                + " from LoanChangeItem c where c.model.applicationNumber = ?1 order by c.loan.loanNumber", "REG-APP-11"));
    }

    /** The actual haircut and realizable value of the asset of the source id, as a text. */
    private static String realized(String sourceId) throws Exception {
        // Each row is an Object[] holding the two selected columns. get(0) assumes the asset
        // exists and the casts assume both values are BigDecimal.
        Object[] values = (Object[]) stored("select a.actualHaircut, a.realizableValue from CollateralAsset a where a.sourceID = ?1", sourceId).get(0);
        // stripTrailingZeros drops scale, for example 0.30 becomes 0.3. toPlainString then keeps
        // numbers like 90000 out of exponent form, since stripping alone would print 9E+4.
        return ((BigDecimal) values[0]).stripTrailingZeros().toPlainString() + " " + ((BigDecimal) values[1]).stripTrailingZeros().toPlainString();
    }

    @Test
    public void aRegisteredReceivableValuedAt300000RealizesItCutToTheMaxHaircutOfItsSubtype() throws Exception {
        register(application("REG-APP-10", "REG-10", "REG-OWNER-10", "REG-RECOW-10", "REC"));
        // Only the id is read here. The asset is loaded again inside the transaction below, so the
        // valuation refers to an entity of that transaction.
        Long asset = (Long) stored("select a.id from ReceivableAsset a where a.sourceID = ?1", "REG-10-A1").get(0);
        // as the valuation screen creates it, in the transaction of the host
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        // The transaction comes from the container's own TransactionManager, so the save and the
        // state-machine calls below share it.
        tx.begin();
        try {
            cz.talberia.colman.model.valuation.Evaluation valuation = new cz.talberia.colman.model.valuation.Evaluation();
            valuation.setCollateralAsset(ContainerTestSupport.crud().find(cz.talberia.colman.model.collateralsandassets.CollateralAsset.class, asset));
            // Type R1 with a base value of 300000 CZK. The expected realizable value below is
            // computed from this base.
            valuation.setEvaluationType("R1");
            valuation.setEvaluationCurrency("CZK");
            valuation.setBaseValue(new BigDecimal("300000"));
            valuation.setEvaluationFinishedDate(new Date());
            StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
            TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
            // Starting and then finishing the machine's initial transition enters the valuation
            // into its state machine. The realizable value of the asset is expected to follow from
            // this, not from a direct save.
            StateMachineTransition first = stateMachines.getStateMachine(valuation, null).getInitialTransition();
            stateMachines.finishTransition(stateMachines.startTransition(valuation, first.getStateMachineEntityId(), first.getId(), tctx, false), tctx);
            tx.commit();
        } finally {
            // After a successful commit the thread has no transaction left, so nothing is rolled
            // back. If anything above threw, the still-open transaction is rolled back instead of
            // leaking into later tests.
            if (tx.getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }

        // 300000 × 0.3 = 90000, which is the expected realizable value after the haircut.
        assertEquals("0.3 90000", realized("REG-10-A1"));
    }

    @Test
    public void aCollateralFormTheCodeListDoesNotHoldIsRefusedAndNothingOfTheApplicationIsStored() throws Exception {
        // Form RECX differs from the REC the other receivable tests use, and it is expected to be
        // refused.
        RegisterCollateralsResponse refused = port().registerCollaterals(application("REG-APP-2", "REG-2", "REG-OWNER-2", "REG-RECOW-2", "RECX"));

        assertEquals(CSServiceResult.ERR, refused.getStatus().getResult());
        assertEquals("VALUE_NOT_IN_CODEBASE", refused.getStatus().getErrors().getError().get(0).getCode());
        // The owner and receivable-owner Persons were saved directly before the call, so the check
        // covers only what the service would have stored: the model and the loans.
        assertEquals(Arrays.asList(0L), stored("select count(m) from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-2"));
        assertEquals(Arrays.asList(0L), stored("select count(l) from BasicLoan l where l.loanNumber like ?1", "REG-2-%"));
    }

    // The other asset kinds the contract and its converters take: each is stored as the asset of its subtype's class.

    @Test
    public void aGuaranteeIsStoredWithItsGuarantorAsANewIssuer() throws Exception {
        // The guarantor must be stored as a Person before registration, like every cluid the
        // request refers to.
        clients("REG-GUARANTOR-4");
        CollateralAsset guarantee = asset("REG-4", "GUA", "GUA_PERSONAL");
        guarantee.setGuarantee(new Guarantee());
        guarantee.getGuarantee().setGuarantor(new Guarantor());
        guarantee.getGuarantee().getGuarantor().setCluid("REG-GUARANTOR-4");

        register(application("REG-APP-4", "REG-4", "REG-OWNER-4", guarantee));
        // The guarantor's Person is expected to be attached as the guarantee issuer with role type
        // GUAIS. The code for form GUA is expected to be GU01.
        assertEquals(Arrays.asList("GU01 REG-GUARANTOR-4 GUAIS"), stored("select a.collateralTypeSettings.collateralCode || ' '"
                + " || a.guaranteeIssuer.partner.cluid || ' ' || a.guaranteeIssuer.partnerRoleType from GuaranteeAsset a where a.sourceID = ?1", "REG-4-A1"));
        // The pledge is expected to be stored as the collateral class for guarantees.
        assertEquals(Arrays.asList(1L), stored("select count(c) from CollateralGuarantee c where c.sourceID = ?1", "REG-4-C1"));
    }

    @Test
    public void aBillOfExchangeIsStoredDomesticAndIsNotActivatedForADebtorOtherThanItsEmitter() throws Exception {
        clients("REG-EMITTER-5", "REG-AVAL-5");
        CollateralAsset bill = asset("REG-5", "BOE", "BOE_SECURITY");
        // With a base value of 300000 and the expected haircut of 0.5, the realizable value
        // checked below is 300000 × 0.5 = 150000.
        bill.setBaseValue(new BigDecimal("300000"));
        bill.setBillOfExchange(new BillOfExchange());
        bill.getBillOfExchange().setIsBlank(false);
        bill.getBillOfExchange().setBoeEmittor(new BoeEmittor());
        bill.getBillOfExchange().getBoeEmittor().setCluid("REG-EMITTER-5");
        bill.getBillOfExchange().setAvals(new Avals());
        bill.getBillOfExchange().getAvals().getAval().add(new BoeAval());
        // The single aval is added first and then given its cluid through the list.
        bill.getBillOfExchange().getAvals().getAval().get(0).setCluid("REG-AVAL-5");

        register(application("REG-APP-5", "REG-5", "REG-OWNER-5", bill));
        // The join gives one row per aval, so a single expected row also shows that exactly one
        // aval was stored.
        assertEquals(Arrays.asList("BE01 REG-EMITTER-5 REG-AVAL-5"), stored("select a.collateralTypeSettings.collateralCode || ' ' || a.emitter.partner.cluid"
                + " || ' ' || v.partner.cluid from BillOfExchangeAsset a join a.avals v where a.sourceID = ?1", "REG-5-A1"));
        assertEquals(Arrays.asList(false), stored("select a.isForeign from BillOfExchangeAsset a where a.sourceID = ?1", "REG-5-A1"));
        assertEquals("0.5 150000", realized("REG-5-A1"));

        // The emitter REG-EMITTER-5 is not the owner REG-OWNER-5 who is debtor of the loans.
        // Setting the model active is expected to leave this pledge approved.
        documentAndSetActive("REG-APP-5", "REG-5", "REG-OWNER-5");
        assertEquals(Arrays.asList("approved"), stored("select c.state from CollateralBillOfExchange c where c.sourceID = ?1", "REG-5-C1"));
    }

    @Test
    public void aLifeInsuranceIsStoredWithItsInsuredAndTheClientOfItsInsuranceCompany() throws Exception {
        // Only the insured needs storing; the company is given by its code INS1, not as a Person.
        clients("REG-INSURED-6");
        CollateralAsset policy = asset("REG-6", "LI", "LI_POLICY");
        policy.setLifeInsurance(new LifeInsurance());
        // The premium of 500000 is sent, but the stored fields checked below do not include it.
        policy.getLifeInsurance().setInsuranceContractNumber("PS-6");
        policy.getLifeInsurance().setPremium(new BigDecimal("500000"));
        policy.getLifeInsurance().setPremiumFrequency("M");
        policy.getLifeInsurance().setInsuredPerson(new InsuredPerson());
        policy.getLifeInsurance().getInsuredPerson().setCluid("REG-INSURED-6");
        policy.getLifeInsurance().setInsuranceCompany(new InsuranceCompany());
        policy.getLifeInsurance().getInsuranceCompany().setInsuranceCompany("INS1");

        register(application("REG-APP-6", "REG-6", "REG-OWNER-6", policy));
        // Contract number, company code and periodicity are expected to be copied. The blockedAt
        // partner is expected to have cluid 3001, a value none of the request fields carries.
        assertEquals(Arrays.asList("LI01 PS-6 INS1 3001 REG-INSURED-6 M"), stored("select a.collateralTypeSettings.collateralCode || ' ' || a.insuranceContractNo"
                + " || ' ' || a.insuranceCompany || ' ' || a.blockedAt.partner.cluid || ' ' || a.insured.partner.cluid || ' ' || a.paymentPeriodicity"
                + " from LifeInsuranceAsset a where a.sourceID = ?1",
                "REG-6-A1"));
    }

    @Test
    public void aLifeInsuranceWithoutACompanyKeepsTheDefaultCompanyOfItsCollateralCode() throws Exception {
        // No insurance company is set, and the insured is the owner, whom application() stores, so
        // no separate clients() call is needed.
        CollateralAsset policy = asset("REG-9", "LI", "LI_POLICY");
        policy.setLifeInsurance(new LifeInsurance());
        policy.getLifeInsurance().setInsuredPerson(new InsuredPerson());
        policy.getLifeInsurance().getInsuredPerson().setCluid("REG-OWNER-9");

        register(application("REG-APP-9", "REG-9", "REG-OWNER-9", policy));
        // Without a company in the request, the stored company and the blockedFor partner are
        // expected to take the fixed values shown.
        assertEquals(Arrays.asList("OTH 0000000001"), stored("select a.insuranceCompany || ' ' || a.blockedFor.partner.cluid from LifeInsuranceAsset a"
                + " where a.sourceID = ?1", "REG-9-A1"));
    }

    @Test
    public void aFunctionalUnitIsStoredWithItsCertificateCreatedWhichItsAssetDataHandsOn() throws Exception {
        // The lot sits inside the ownership certificate. The functional-unit item below reaches it
        // only through the matching objectUUID REG-7-LOT.
        RealEstate lot = new RealEstate();
        lot.setObjectUUID("REG-7-LOT");
        lot.setRealEstateType("3");
        lot.setLot(new Lot());
        lot.getLot().setCadastreLotNumberMain("456");
        OwnershipCertificateContainer certificate = new OwnershipCertificateContainer();
        certificate.setOwnershipCertificateData(new OwnershipCertificate());
        certificate.getOwnershipCertificateData().setOwnershipCertificateNumber("7001");
        certificate.getOwnershipCertificateData().setCadastreTerritory("610186");
        // The entries and non-root real-estate containers are set empty, not left null.
        certificate.getOwnershipCertificateData().setOwnershipCertificateEntries(new OwnershipCertificateEntries());
        certificate.getOwnershipCertificateData().setNonRootRealEstates(new NonRootRealEstates());
        certificate.getOwnershipCertificateData().setRealEstates(new RealEstates());
        certificate.getOwnershipCertificateData().getRealEstates().getRealEstate().add(lot);
        RealEstateAssetItem item = new RealEstateAssetItem();
        item.setLot(new Lot());
        item.getLot().setOwnershipCertificateRef(new OwnershipCertificateRef());
        item.getLot().getOwnershipCertificateRef().setObjectUUID("REG-7-LOT");
        CollateralAsset unit = asset("REG-7", "RE", "RE_RESIDENTIAL");
        unit.setFunctionalUnit(new FunctionalUnit());
        unit.getFunctionalUnit().setCadastreTerritory("610186");
        unit.getFunctionalUnit().setCountry("CZ");
        unit.getFunctionalUnit().setCashStrapped(false);
        unit.getFunctionalUnit().setValueDepOnCreditworthiness(false);
        unit.getFunctionalUnit().setEvaluation(new Evaluation());
        // Evaluation id 5001 of the functional unit is sent along with the asset.
        unit.getFunctionalUnit().getEvaluation().setEvaluationId(5001L);
        unit.getFunctionalUnit().setOwnershipCertificates(new OwnershipCertificates());
        unit.getFunctionalUnit().getOwnershipCertificates().getOwnershipCertificate().add(certificate);
        unit.getFunctionalUnit().setFunctionalUnitItems(new FunctionalUnitItems());
        unit.getFunctionalUnit().getFunctionalUnitItems().getFunctionalUnitItem().add(item);

        register(application("REG-APP-7", "REG-7", "REG-OWNER-7", unit));
        // The join gives one row per certificate linked to the unit. One row for 7001 in state
        // CREATED shows the certificate was created at registration.
        assertEquals(Arrays.asList("RE01 7001 CREATED"), stored("select a.collateralTypeSettings.collateralCode || ' ' || c.ownershipCertificateNumber"
                + " || ' ' || c.state from FunctionalUnit a join a.propertyCertificates c where a.sourceID = ?1", "REG-7-A1"));

        GetREAssetDataRequest assetData = new GetREAssetDataRequest();
        // The asset-data call takes the assetId the stored unit was given, not the request's
        // source id REG-7-A1.
        assetData.setAssetId((String) stored("select a.assetId from FunctionalUnit a where a.sourceID = ?1", "REG-7-A1").get(0));
        GetREAssetDataResponse answer = ContainerTestSupport.soapPort(RECollateralEvaluationServiceImpl.class, RECollateralEvaluationService.class)
                .getREAssetData(assetData);
        assertEquals(CSServiceResult.OK, answer.getStatus().getResult());
        // The certificate created at registration is expected back in the asset data, exactly
        // once.
        assertEquals(1, answer.getFunctionalUnit().getOwnershipCertificates().getOwnershipCertificate().size());
    }

    @Test
    public void theSnapshotOfARegisteredApplicationShowsItsAssetByTheTextOfItsCollateralCode() throws Exception {
        register(application("REG-APP-8", "REG-8", "REG-OWNER-8", "REG-RECOW-8", "REC"));
        // The model is read back by application number, and its latest snapshot is the one that
        // gets drawn.
        ModelingManager modeling = ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class);
        ModelingEntity model = (ModelingEntity) stored("select m from ModelingEntity m where m.applicationNumber = ?1", "REG-APP-8").get(0);

        // The snapshot's graph is converted into the drawable structure under the system context
        // with a fresh rule-firing context.
        AllocationGraphStructure drawn = ContainerTestSupport.lookup("SnapshotGraphConverterBean", SnapshotGraphConverter.class).graphToStructure(
                modeling.getSnapshotGraph(modeling.getLastSnapshotByModel(model)), ContainerTestSupport.systemContext(), new RuleFiringContextImpl());
        // Searches the nodes of every section for one whose template contains the text shown. The
        // test passes if any node matches, whichever section it is in.
        assertTrue(drawn.sections.stream().flatMap(section -> section.nodes.stream()).anyMatch(node -> node.template.contains("Pohledávky")));
    }
}
