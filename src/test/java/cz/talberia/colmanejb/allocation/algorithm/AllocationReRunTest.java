/*
 * Runs allocation twice on the same data and checks the second run. One test runs on a cluster of
 * two active loans of one debtor, each secured by its own activated collateral and asset. The
 * other runs on an approved model of that debtor that selects the first loan. setUp builds the
 * cluster anew for each test, and the helper adds a loan, asset, collateral and link to it per
 * call. The expected outcome is that each link gets 500, the loan's full value, and that a model
 * keeps one run.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

/** Allocation runs repeated on a cluster of two secured loans and on a model of it. */
public class AllocationReRunTest {

    private CrudManager crud;
    private AllocationRunManager bean;
    private AllocationCluster cluster;
    private Person debtor;
    private BasicLoan firstLoan;

    @Before
    public void setUp() throws Exception {
        // The system user's context goes on the thread before any bean call in the test.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        crud = ContainerTestSupport.crud();
        bean = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class);
        cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        debtor = new Person();
        // System.nanoTime suffixes keep the partner's cluid and the collateral IDs distinct from
        // rows left by other tests, since the container and its committed data last for the whole
        // run.
        debtor.setCluid("ARR-DEBTOR-" + System.nanoTime());
        debtor = crud.save(debtor, ContainerTestSupport.systemContext());
        firstLoan = securedLoan("ARR-COLL-A-" + System.nanoTime());
        securedLoan("ARR-COLL-B-" + System.nanoTime());
    }

    @Test
    public void clusterReRunLogsItsSelectionsAndAllocatesEachLink() throws Exception {
        bean.runAllocation(cluster, ContainerTestSupport.systemContext(), null);

        // The first run only sets up the state the re-run works on; the assertions look at the
        // second run alone.
        AllocationRun run = bean.runAllocation(cluster, ContainerTestSupport.systemContext(), null);

        assertTrue(crud.find(AllocationRun.class, run.getId()).getAllocationRunLog().contains("Selections:"));
        assertAllocated(crud.runJPQLQuery("select r.allocatedValueBCCY from LoanAssetAllocationResult r where r.allocationRun.id = ?1", run.getId()));
    }

    @Test
    public void modelReRunReplacesTheResultsOfTheModel() throws Exception {
        ModelingEntity model = new ModelingEntity();
        model.setPartner(debtor);
        model.setState("approved");
        model = crud.save(model, ContainerTestSupport.systemContext());
        LoanChangeItem selected = new LoanChangeItem();
        selected.setLoan(firstLoan);
        selected.setModel(model);
        // The change item marks the first loan as selected for the model; updateConnectedElement
        // is called after the item is saved and before the runs.
        selected.setChangeType("selectedLoan");
        crud.save(selected, ContainerTestSupport.systemContext());
        ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class).updateConnectedElement(model, ContainerTestSupport.systemContext());
        bean.runAllocation(model, ContainerTestSupport.systemContext());

        bean.runAllocation(model, ContainerTestSupport.systemContext());

        assertAllocated(crud.runJPQLQuery("select r.allocatedValueBCCY from LoanAssetAllocationResult r where r.modelingEntity.id = ?1", model.getId()));
        // Two runs but one run row: the re-run on a model replaces the earlier run instead of
        // adding one.
        assertEquals(1, crud.runJPQLQuery("select r from AllocationRun r where r.modelingEntity.id = ?1", model.getId()).size());
    }

    /**
     * Expects exactly two results, each worth 500, the value set on each loan; compareTo ignores
     * scale, so 500.00 passes too.
     */
    private static void assertAllocated(List<BigDecimal> allocated) {
        assertEquals(2, allocated.size());
        for (BigDecimal value : allocated) {
            assertEquals(0, new BigDecimal("500").compareTo(value));
        }
    }

    /**
     * Everything is in CZK and placed in the shared cluster. Each row is saved before the one that
     * refers to it, and the main debtor role is only set on the loan, not saved by itself.
     */
    private BasicLoan securedLoan(String collateralId) {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        // Risk value, outstanding balance and both limits are all 500, against an asset base of
        // 1000; 500 is the figure each link is expected to receive in full.
        loan.setRiskValueBCCY(new BigDecimal("500"));
        loan.setBsOutstandingBCCY(new BigDecimal("500"));
        loan.setCurrentLimit(new BigDecimal("500"));
        loan.setCurrentLimitBCCY(new BigDecimal("500"));
        loan.setMainDebtorPd(new BigDecimal("0.05"));
        loan.setLgdUc(new BigDecimal("0.45"));
        loan.setLgdC(new BigDecimal("0.2"));
        loan.setAllocationCluster(cluster);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(debtor);
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setBaseValueBCCY(new BigDecimal("1000"));
        asset.setActualHaircut(new BigDecimal("0.7"));
        asset.setAllocationCluster(cluster);
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralID(collateralId);
        collateral.setCurrency("CZK");
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral.setAllocationCluster(cluster);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());
        return loan;
    }
}
