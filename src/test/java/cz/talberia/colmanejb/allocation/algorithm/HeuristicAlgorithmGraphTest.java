/*
 * Checks that an allocation run on a cluster whose one loan has a null main-debtor PD still stores
 * a result for that loan, with priority zero and its whole risk value covered. One helper saves an
 * active loan with a fresh debtor, fixed values and the given PD. The other saves an activated
 * collateral on an asset and links it to the loan, both inside the given cluster.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class HeuristicAlgorithmGraphTest {

    /**
     * Saves an active CZK loan whose risk value and current limit are both 600, with LgdUc 0.45,
     * LgdC 0.10 and the given PD, which may be null. The debtor is saved first under the given
     * CLUID.
     */
    private static BasicLoan loan(AllocationCluster cluster, String cluid, BigDecimal pd) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person debtor = new Person();
        debtor.setCluid(cluid);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setRiskValueBCCY(new BigDecimal("600"));
        loan.setCurrentLimitBCCY(new BigDecimal("600"));
        loan.setMainDebtorPd(pd);
        loan.setLgdUc(new BigDecimal("0.45"));
        loan.setLgdC(new BigDecimal("0.10"));
        loan.setAllocationCluster(cluster);
        loan.setMainDebtor(mainDebtor);
        return crud.save(loan, ContainerTestSupport.systemContext());
    }

    /**
     * Saves an activated CZK collateral on the given asset in the cluster, then the link tying it
     * to the loan.
     */
    private static void link(AllocationCluster cluster, BasicLoan loan, CollateralAsset asset, String collateralId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralID(collateralId);
        collateral.setCurrency("CZK");
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(cluster);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());
    }

    @Test
    public void aLoanWithoutPdGetsPriorityZeroAndIsStillCovered() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        // The PD argument is null, which is the case under test.
        BasicLoan withoutPd = loan(cluster, "HAG-DEBTOR-1", null);
        // The asset carries base value 1000 and haircut 0.7, the same figures for which the
        // cluster run test expects 700 realizable, set against this loan's risk value of 600.
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setBaseValueBCCY(new BigDecimal("1000"));
        asset.setActualHaircut(new BigDecimal("0.7"));
        asset.setAllocationCluster(cluster);
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        link(cluster, withoutPd, crud.save(asset, ContainerTestSupport.systemContext()), "HAG-COLL-1");

        // Runs the cluster allocation with null as the third argument, as the cluster run test
        // does.
        AllocationRun run = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class)
                .runAllocation(cluster, ContainerTestSupport.systemContext(), null);

        // Each row is an Object[] of loan id, priority and covered risk value, in the order of the
        // select.
        List<Object[]> results = crud.runJPQLQuery("select r.loan.id, r.priority, r.coveredRiskValueBCCY from LoanAllocationResult r"
                + " where r.allocationRun.id = ?1", run.getId());
        // Exactly one loan result is expected, because the cluster holds only this loan.
        assertEquals(1, results.size());
        assertEquals(withoutPd.getId(), results.get(0)[0]);
        // Priority is compared with compareTo so that a zero of any scale passes.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) results.get(0)[1]));
        // The covered value must equal the full risk value of 600 set in the loan helper.
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) results.get(0)[2]));
    }
}
