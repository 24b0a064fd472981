package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.partner.MergedPartner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.CollateralTerminationBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The batch step terminating the collaterals of terminated loans: a grace period first, the termination once it has passed. */
public class CollateralTerminationDueToLoanTerminationTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /** An activated collateral of a loan terminated yesterday whose main debtor is a client of the category. */
    private static Collateral ofATerminatedLoan(String cluid, String category) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Organization debtor = new Organization();
        debtor.setCluid(cluid);
        debtor.setClientCategory(category);
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState("Terminated");
        loan.setCurrency("CZK");
        loan.setTerminationDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        loan.setMainDebtor(role);
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setSyndicatedLoan(false);
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        return crud.save(link, ContainerTestSupport.systemContext()).getCollateral();
    }

    private static Collateral afterTheStep(Collateral collateral) throws Exception {
        ContainerTestSupport.lookup("CollateralTerminationBatchManagerBean", CollateralTerminationBatchManager.class)
                .doCollateralTermination(collateral.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(Collateral.class, collateral.getId());
    }

    private static long daysOfGrace(Collateral collateral) throws Exception {
        Date systemDate = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class).getSystemDate();
        return Math.round((collateral.getGracePeriodDate().getTime() - systemDate.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    @Test
    public void aCorporateDebtorsCollateralGetsItsGracePeriodLongerWithAMergeHistoryAndIsTerminatedWithItsNotificationOnceItHasPassed()
            throws Exception {
        Collateral corporate = afterTheStep(ofATerminatedLoan("T39-CT-1", "CORPORATE"));
        MergedPartner merge = new MergedPartner();
        merge.setMasterCluid("T39-CT-2");
        merge.setSlaveCluid("T39-CT-2-OLD");
        ContainerTestSupport.crud().save(merge, ContainerTestSupport.systemContext());
        Collateral merged = afterTheStep(ofATerminatedLoan("T39-CT-2", "CORPORATE"));

        assertEquals("activated", corporate.getState());
        assertEquals(60, daysOfGrace(corporate));
        assertEquals(90, daysOfGrace(merged));

        corporate.setGracePeriodDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        corporate = afterTheStep(ContainerTestSupport.crud().save(corporate, ContainerTestSupport.systemContext()));
        assertEquals("terminated", corporate.getState());
        assertTrue(ContainerTestSupport.crud().runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1", corporate.getId())
                .toString(), ContainerTestSupport.crud().runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1 and n.eventId like ?2",
                        corporate.getId(), "3026%").size() > 0);
    }
}
