/*
 * Integration tests for the allocation run bean. Each test saves loans, collaterals, assets and
 * links through the container's CrudManager under the system context, calls the bean looked up by
 * name, and checks what it stored with JPQL queries. A plain cluster run is checked for its loan
 * result and its realizable asset value. The client mapping cache is checked after loadCaches. A
 * batch's pseudo run is checked against pledges of an approved model, some sealed before tomorrow
 * and one after. The private helpers build the pseudo-run fixture: active loans of one debtor,
 * assets inside or outside a cluster, and pledges recorded as new in a model with a created link
 * to a loan.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.ClientSourceSystemMapping;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationRunManagerBeanTest {

    /**
     * Every test runs under the rule returned by ContainerTestSupport.actingAsSystem(), and the
     * saves and bean calls pass the matching systemContext().
     */
    @Rule
    public final TestRule system = ContainerTestSupport.actingAsSystem();

    @Test
    public void clusterRunAllocatesTheAssetToItsLoan() throws Exception {
        // One loan, one asset, one activated collateral on that asset and one link between loan
        // and collateral all get the same cluster, and that cluster is later handed to
        // runAllocation.
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setAllocationCluster(cluster);
        Person debtor = new Person();
        debtor.setCluid("ARM-DEBTOR-1");
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setBaseValueBCCY(new BigDecimal("1000"));
        // With base 1000 and haircut 0.7, the 700 asserted at the end equals 1000 × 0.7.
        asset.setActualHaircut(new BigDecimal("0.7"));
        asset.setAllocationCluster(cluster);
        // The asset's subtype settings row is default-constructed and saved first, so the asset
        // refers to a stored entity.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralID("ARM-COLL-1");
        collateral.setCurrency("CZK");
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(cluster);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());

        // The third argument of runAllocation is null, and the returned run's id keys both result
        // queries below.
        AllocationRun run = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class)
                .runAllocation(cluster, ContainerTestSupport.systemContext(), null);

        // The cluster holds this single loan, so the first row is expected to be its id.
        List<Long> loans = crud.runJPQLQuery("select r.loan.id from LoanAllocationResult r where r.allocationRun.id = ?1", run.getId());
        assertEquals(loan.getId(), loans.get(0));
        List<BigDecimal> realizable = crud.runJPQLQuery("select r.realizableValueBCCY from AssetAllocationResult r where r.allocationRun.id = ?1", run.getId());
        // compareTo is used instead of equals so that 700 and 700.00 count as equal, because
        // BigDecimal equals also compares the scale.
        assertEquals(0, new BigDecimal("700").compareTo(realizable.get(0)));
    }

    /**
     * Three mappings are saved for one client and a lone XNA mapping for another. After loading,
     * the first client must resolve to B2, which sorts above A1, while XNA is passed over even
     * though it sorts above both. A client with only XNA must resolve to null.
     */
    @Test
    public void tradingPartnerOfAClientIsItsHighestMappingOtherThanXna() throws Exception {
        mapping("ARM-CLUID-1", "A1");
        mapping("ARM-CLUID-1", "B2");
        mapping("ARM-CLUID-1", "XNA");
        mapping("ARM-CLUID-2", "XNA");
        AllocationRunManager bean = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class);

        // loadCaches is called only after the mappings are saved, and before the lookups.
        bean.loadCaches();

        assertEquals("B2", bean.getClientSourceSystemMappingByCluid("ARM-CLUID-1"));
        assertNull(bean.getClientSourceSystemMappingByCluid("ARM-CLUID-2"));
    }

    /** The batch's pseudo run: approved pledges of an approved model, sealed before tomorrow, on a cluster asset and on a new one. */
    @Test
    public void pseudoRunSavesOnlyThePseudoResultsOfModelledPledgesSealedBeforeTomorrow() throws Exception {
        // The debtor owns both loans and the model. Its CLUID and every collateral ID get
        // System.nanoTime() appended so that reruns against the same store do not collide with
        // rows saved earlier.
        CrudManager crud = ContainerTestSupport.crud();
        AllocationCluster cluster = crud.save(new AllocationCluster(), ContainerTestSupport.systemContext());
        Person debtor = new Person();
        debtor.setCluid("ARM-PSEUDO-" + System.nanoTime());
        debtor = crud.save(debtor, ContainerTestSupport.systemContext());
        // Both loans are active, carry a risk value of 500, and share the cluster and the debtor.
        BasicLoan first = activeLoan(cluster, debtor);
        BasicLoan second = activeLoan(cluster, debtor);
        // An activated collateral on a cluster asset is linked to the first loan, and its asset is
        // reused below by one of the modelled pledges.
        Collateral activated = new Collateral();
        activated.setState("activated");
        activated.setCollateralID("ARM-PSEUDO-A-" + System.nanoTime());
        activated.setCurrency("CZK");
        activated.setCollateralAsset(asset(cluster));
        activated.setAllocationCluster(cluster);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(first);
        link.setCollateral(crud.save(activated, ContainerTestSupport.systemContext()));
        link.setAllocationCluster(cluster);
        crud.save(link, ContainerTestSupport.systemContext());
        ModelingEntity model = new ModelingEntity();
        model.setPartner(debtor);
        model.setState("approved");
        model = crud.save(model, ContainerTestSupport.systemContext());
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000, and the 1000L literal makes
        // the product a long.
        long day = 24 * 60 * 60 * 1000L;
        // Sealed yesterday on the activated collateral's cluster asset, and linked in the model to
        // the first loan.
        Collateral onClusterAsset = modelledPledge(model, first, activated.getCollateralAsset(), new Date(System.currentTimeMillis() - day));
        // Also sealed yesterday, but on a fresh asset with no cluster, and linked in the model to
        // the second loan.
        Collateral onNewAsset = modelledPledge(model, second, asset(null), new Date(System.currentTimeMillis() - day));
        // Sealed two days ahead, so it falls after tomorrow, and no allocation result of any kind
        // may reference it.
        Collateral sealedTomorrow = modelledPledge(model, second, asset(null), new Date(System.currentTimeMillis() + 2 * day));
        // updateConnectedElement is called only after every change item of the model is saved, and
        // before the pseudo run.
        ContainerTestSupport.lookup("ModelingManagerBean", ModelingManager.class).updateConnectedElement(model, ContainerTestSupport.systemContext());
        AllocationRunBatch batch = crud.save(new AllocationRunBatch(), ContainerTestSupport.systemContext());

        // The pseudo run is given only the batch, not a cluster.
        ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class).runPseudoAllocation(batch, ContainerTestSupport.systemContext());

        // The batch's pseudo loan-asset results, ordered by collateral id, must name the first
        // loan and then the second, one for each pledge sealed yesterday.
        List<Long> loanOfLink = crud.runJPQLQuery("select r.loanProduct.id from LoanAssetAllocationResult r "
                + "where r.allocationRunBatch.id = ?1 and r.pseudoResult = true order by r.collateral.id", batch.getId());
        assertEquals(java.util.Arrays.asList(first.getId(), second.getId()), loanOfLink);
        // No allocation result in any run reached through this batch's loan-asset results may
        // leave pseudoResult null.
        assertEquals(0, crud.runJPQLQuery("select r from AllocationResult r where r.pseudoResult is null and r.allocationRun.id in "
                + "(select l.allocationRun.id from LoanAssetAllocationResult l where l.allocationRunBatch.id = ?1)", batch.getId()).size());
        // The pledge sealed after tomorrow gets no result at all, pseudo or not.
        assertEquals(0, crud.runJPQLQuery("select r from AllocationResult r where r.collateral.id = ?1", sealedTomorrow.getId()).size());
        // Each pledge sealed yesterday gets exactly one pseudo collateral result, whether its
        // asset lies in the cluster or outside any cluster.
        assertEquals(1, crud.runJPQLQuery("select r from CollateralAllocationResult r where r.collateral.id = ?1 and r.pseudoResult = true", onClusterAsset.getId()).size());
        assertEquals(1, crud.runJPQLQuery("select r from CollateralAllocationResult r where r.collateral.id = ?1 and r.pseudoResult = true", onNewAsset.getId()).size());
        // The batch is read again with find, and its pseudoAllocationFinished field must be true
        // after the run.
        assertTrue((Boolean) ContainerTestSupport.field(crud.find(AllocationRunBatch.class, batch.getId()), "pseudoAllocationFinished"));
    }

    /**
     * Saves an active CZK loan with risk value 500 in the given cluster, with the given debtor as
     * main debtor.
     */
    private static BasicLoan activeLoan(AllocationCluster cluster, Person debtor) throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setRiskValueBCCY(new BigDecimal("500"));
        loan.setAllocationCluster(cluster);
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(debtor);
        loan.setMainDebtor(mainDebtor);
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /**
     * Saves a CZK asset with base value 1000 and haircut 0.7. A null cluster leaves it outside any
     * cluster, which is what the pledges on new assets use.
     */
    private static CollateralAsset asset(AllocationCluster cluster) throws Exception {
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setBaseValueBCCY(new BigDecimal("1000"));
        asset.setActualHaircut(new BigDecimal("0.7"));
        asset.setAllocationCluster(cluster);
        asset.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        return ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
    }

    /** An approved real-estate pledge, new in the model, with a link to the loan made there. */
    private static Collateral modelledPledge(ModelingEntity model, BasicLoan loan, CollateralAsset asset, Date sealDate) throws Exception {
        // The pledge is saved before the change items refer to it.
        CollateralFunctionalUnit pledge = new CollateralFunctionalUnit();
        pledge.setState("approved");
        pledge.setCollateralID("ARM-PSEUDO-P-" + System.nanoTime());
        pledge.setCurrency("CZK");
        pledge.setSealDate(sealDate);
        pledge.setCollateralAsset(asset);
        pledge = ContainerTestSupport.crud().save(pledge, ContainerTestSupport.systemContext());
        // The change item marks the pledge as new in the model.
        CollateralChangeItem item = new CollateralChangeItem();
        item.setCollateral(pledge);
        item.setModel(model);
        item.setChangeType("new");
        // The relation item records a created link between the loan and the pledge under the
        // pledge's change item. That change item is saved first so the relation refers to a stored
        // parent.
        RelationChangeItem relation = new RelationChangeItem();
        relation.setBasicLoan(loan);
        relation.setCollateral(pledge);
        relation.setModel(model);
        relation.setChangeType("created");
        relation.setParentChangeItem(ContainerTestSupport.crud().save(item, ContainerTestSupport.systemContext()));
        ContainerTestSupport.crud().save(relation, ContainerTestSupport.systemContext());
        return pledge;
    }

    /**
     * Saves one client-to-trading-partner mapping, and a client may be given several.
     */
    private static void mapping(String cluid, String tradingPartnerId) throws Exception {
        ClientSourceSystemMapping mapping = new ClientSourceSystemMapping();
        mapping.setCluid(cluid);
        mapping.setTradingPartnerId(tradingPartnerId);
        ContainerTestSupport.crud().save(mapping, ContainerTestSupport.systemContext());
    }
}
