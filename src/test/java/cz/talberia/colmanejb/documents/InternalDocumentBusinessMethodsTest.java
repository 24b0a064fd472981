/*
 * Drives the internal document's generateDocumentService business method end to end. Before each
 * test a client is loaded through the partner manager, a user is authenticated and an execution
 * context is built from the user's id. agreement and realEstateAgreement build the collateral,
 * secured-loan print lines, loan link, optional collateral provider and pledge containers that the
 * printout draws on. generate runs the method inside a transaction it begins and commits itself,
 * then rereads the document. The tests check that a complete agreement is printed with its loan
 * dates and uploaded, and that validation refuses both a missing provider and a pledge container
 * spanning two cadastre territories.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;
import cz.talberia.colmanejb.rules.PrintingRules;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;

/**
 * The internal document's "generateDocumentService" operation on a guarantee agreement (CLCD0001) of CRM client 2001,
 * run in the UI's transaction after the sign-in: printed by the printing service, with its secured loan's own dates,
 * and uploaded to the DMS.
 */
public class InternalDocumentBusinessMethodsTest {

    /**
     * Client loaded in signIn; it serves as DMS owner, main debtor, collateral provider and
     * pledger in every agreement built here.
     */
    private Organization owner;
    /**
     * Authenticated user; the printing rules take it when resolving the template code.
     */
    private User user;
    /**
     * Context built from the user's id with one accepted warning; every generate call runs with
     * it.
     */
    private MethodExecutionContext ctx;

    /** Client 2001 loaded from CRM and JNovak signed in, as the UI has them. */
    @Before
    public void signIn() throws Exception {
        // The container context is obtained before any bean lookup in this setup.
        ContainerTestSupport.context();
        // The system context is on the thread while the client is loaded; signOut clears it after
        // each test.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        owner = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).loadClient("2001", ContainerTestSupport.systemContext());
        user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        ctx = new MethodExecutionContext(user.getId());
        // the user has confirmed the warnings of the client's registry record before (the UI asks again otherwise)
        ctx.addAcceptedWarning("cscollateral/legalOrgRegistryFieldMissingWarning");
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** A collateral of the client securing its loan, with the secured-loan lines the agreement prints, and its agreement. */
    private static InternalDocument agreement(CrudManager crud, Organization owner, String number, boolean withProvider) {
        // The asset's fixed limit, the single loan item's amount and the sum's total are all
        // 1000000 CZK, so the printed figures agree with each other.
        CollateralAsset asset = new CollateralAsset();
        asset.setLimitFixedAmount(new BigDecimal("1000000"));
        Collateral collateral = new Collateral();
        collateral.setCurrency("CZK");
        collateral.setState("activated");
        collateral.setAgreementNumber(number);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        PrnSecuredLoansContainer container = new PrnSecuredLoansContainer();
        container.setCollateral(collateral);
        container = crud.save(container, ContainerTestSupport.systemContext());
        // Item and sum are bound to the container, and filled, by field name through
        // ContainerTestSupport.with; the item's contract number is the agreement number plus -LN,
        // the same number the loan gets below.
        PrnSecuredLoanItem item = ContainerTestSupport.with(new PrnSecuredLoanItem(), "container", container);
        ContainerTestSupport.with(item, "amount", new BigDecimal("1000000"));
        ContainerTestSupport.with(item, "currency", "CZK");
        ContainerTestSupport.with(item, "contractNumber", number + "-LN");
        // These two dates are what the printout check later looks for, each written as the tag
        // name, the date and a T.
        ContainerTestSupport.with(item, "loanAgreementDate", java.sql.Date.valueOf("2024-03-01"));
        ContainerTestSupport.with(item, "maturityDate", java.sql.Date.valueOf("2031-03-01"));
        crud.save(item, ContainerTestSupport.systemContext());
        PrnSecuredLoanSum sum = ContainerTestSupport.with(new PrnSecuredLoanSum(), "container", container);
        ContainerTestSupport.with(sum, "totalAmount", new BigDecimal("1000000"));
        ContainerTestSupport.with(sum, "totalCurrency", "CZK");
        crud.save(sum, ContainerTestSupport.systemContext());
        // The collateral is saved again once the container exists, so that it now refers to the
        // container the earlier save made possible.
        collateral.setPrnSecLoansContainer(container);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // withProvider decides whether the owner also becomes collateral provider, which is the
        // case the refusal test depends on.
        securingTheOwnersLoan(crud, owner, collateral, number + "-LN", withProvider);
        InternalDocument document = new InternalDocument();
        document.setDocumentName(number + " guarantee agreement");
        document.setDocumentType("PLEDGE_AGREEMENT");
        document.setDocumentRepository("DMS");
        // Template CLCD0001 is set here, and the test confirms that the printing rules report the
        // same code for this user.
        document.setPrintingTemplateCode("CLCD0001");
        document.setOwnerInDms(owner);
        document.setMainCollateral(collateral);
        document.setAgreementNumber(number);
        // The file name extension is set by field name; generation is expected to name the file as
        // document name plus extension, for example T27-GA-1 guarantee agreement.docx.
        return crud.save(ContainerTestSupport.with(document, "prnTemplateFilenameExtension", ".docx"), ContainerTestSupport.systemContext());
    }

    /** The owner's active loan secured by the collateral, and (withProvider) the owner as its provider. */
    static void securingTheOwnersLoan(CrudManager crud, Partner owner, Collateral collateral, String loanNumber, boolean withProvider) {
        // The provider is created only on request; without it generation is expected to fail with
        // the missingCollateralProvider validation message.
        if (withProvider) {
            CollateralProvider provider = new CollateralProvider();
            provider.setPartner(owner);
            provider.setCollateral(collateral);
            crud.save(provider, ContainerTestSupport.systemContext());
        }
        // The owner becomes main debtor through a loan role. The active loan is saved before the
        // link is saved, so the link ties the collateral to a persisted loan of the owner.
        PartnerLoanRole debtor = new PartnerLoanRole();
        debtor.setPartner(owner);
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setLoanNumber(loanNumber);
        loan.setMainDebtor(debtor);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        link.setCollateral(collateral);
        crud.save(link, ContainerTestSupport.systemContext());
    }

    private static InternalDocument generate(InternalDocument document, MethodExecutionContext ctx) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // generate controls its own transaction through the container's TransactionManager instead
        // of relying on one opened by the bean call.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            // The document is reloaded by id inside the transaction, so the business method works
            // on an entity read in that transaction, not on the one the test holds.
            BusinessMethods.find(InternalDocument.class, "generateDocumentService").execute(crud.find(InternalDocument.class, document.getId()), ctx);
            tx.commit();
        } finally {
            // If execute throws, commit is skipped and the transaction is still active, so it is
            // rolled back. After a successful commit the status is no transaction and nothing is
            // done. Without this the thread would keep an open transaction into the next call.
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
        // Rereading after the transaction returns what was committed, such as the DMS document id
        // and file name.
        return crud.find(InternalDocument.class, document.getId());
    }

    @Test
    public void aGuaranteeAgreementIsPrintedAndUploadedAndOneWithoutCollateralProviderIsRefused() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        InternalDocument document = agreement(crud, owner, "T27-GA-1", true);
        InternalDocument withoutProvider = agreement(crud, owner, "T27-GA-2", false);
        // Both documents resolve to CLCD0001, so the later refusal comes from validation rather
        // than from a different template.
        for (InternalDocument d : new InternalDocument[] {document, withoutProvider}) {
            assertEquals("CLCD0001", PrintingRules.getPrintingTemplateCode(d, user));
        }

        InternalDocument generated = generate(document, ctx);

        assertNotNull(generated.getDocumentId());
        assertEquals("T27-GA-1 guarantee agreement.docx", generated.getFilename());
        // The stored content is decoded as UTF-8 and checked for the template code at its start,
        // the client's name, the agreement number and both loan dates.
        String printed = new String(crud.find(Document.class, generated.getId()).getDocumentContent(), StandardCharsets.UTF_8);
        assertTrue(printed, printed.startsWith("template: CLCD0001"));
        assertTrue(printed, printed.contains("Stavby Morava s.r.o.") && printed.contains("T27-GA-1"));
        assertTrue(printed, printed.contains("loanAgreementDate>2024-03-01T") && printed.contains("maturityDate>2031-03-01T"));
        try {
            // Without a provider, generation must throw a ValidationException whose first result
            // is the missing-provider message.
            generate(withoutProvider, ctx);
            fail("an agreement without collateral provider was generated");
        } catch (ValidationException e) {
            assertEquals("cscollateral/missingCollateralProvider", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        // After the rollback the refused document still has no DMS document id.
        assertNull(crud.find(InternalDocument.class, withoutProvider.getId()).getDocumentId());
    }

    /** A CLCD0116 real estate pledge agreement without ELNNV: one pledge container over a lot of each territory, pledged by the owner. */
    private static InternalDocument realEstateAgreement(CrudManager crud, Organization owner, User user, String number, String... territories) {
        // Built on a guarantee agreement with provider, then switched to template CLCD0116 and
        // saved before its pledge container is added.
        InternalDocument document = agreement(crud, owner, number, true);
        document.setPrintingTemplateCode("CLCD0116");
        document = crud.save(document, ContainerTestSupport.systemContext());
        pledgeContainer(crud, document, owner, number, territories);
        PrintingRules.getPrintingTemplateCode(document, user);
        return document;
    }

    /** A pledge container of the document over a lot of each cadastre territory, pledged by the owner. */
    static void pledgeContainer(CrudManager crud, InternalDocument document, Partner owner, String number, String... territories) {
        // One container per call. Each territory adds a property certificate, a lot on it and a
        // pledger holding it whole, so the container spans exactly the territories passed.
        PrnRealEstatePledgeContainer container = new PrnRealEstatePledgeContainer();
        container.setDocument(document);
        for (String territory : territories) {
            PropertyCertificate certificate = new PropertyCertificate();
            certificate.setCadastreTerritory(territory);
            // The certificate number is the agreement number plus the territory, for example
            // T41-RE-1-610186, so every certificate differs.
            certificate.setOwnershipCertificateNumber(number + "-" + territory);
            LotREAI lot = new LotREAI();
            lot.setCadastreLotEvidenceType("PKN");
            // Every lot shares evidence type and main lot number; only the territory of its
            // certificate tells them apart.
            lot.setCadastreLotNumberMain("120");
            lot.setPropertyCertificate(crud.save(certificate, ContainerTestSupport.systemContext()));
            RealEstatePledger pledger = new RealEstatePledger();
            pledger.setPartner(owner);
            pledger.setState("IDENTIFIED");
            pledger.setPledgeShare("1/1");
            pledger.setRealEstateAssetItem(crud.save(lot, ContainerTestSupport.systemContext()));
            container.getPrnRealEstatePledgerLinks().add(crud.save(pledger, ContainerTestSupport.systemContext()));
        }
        // The container is saved after all pledger links are added, so it is stored with every one
        // of them.
        crud.save(container, ContainerTestSupport.systemContext());
    }

    @Test
    public void aRealEstateAgreementWhosePledgeContainerSpansTwoTerritoriesIsRefusedAndOneOfOneTerritoryIsGenerated() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // A container over two territories is the refused case; a container over one territory is
        // the accepted one.
        InternalDocument twoTerritories = realEstateAgreement(crud, owner, user, "T41-RE-1", "610186", "611484");
        InternalDocument oneTerritory = realEstateAgreement(crud, owner, user, "T41-RE-2", "610186");

        try {
            generate(twoTerritories, ctx);
            fail("an agreement whose pledge container spans two territories was generated");
        } catch (ValidationException e) {
            // The refusal must come as validation message EMSG423 in the first result.
            assertEquals("cscollateral/EMSG423", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        // The refused document stays without a DMS id, while the single-territory one receives
        // one.
        assertNull(crud.find(InternalDocument.class, twoTerritories.getId()).getDocumentId());
        assertNotNull(generate(oneTerritory, ctx).getDocumentId());
    }
}
