package cz.talberia.colmanejb.allocation.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import cz.talberia.colman.model.partner.ClientSourceSystemMapping;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationRunManagerBeanTest {

    @Test
    public void clusterRunAllocatesTheAssetToItsLoan() throws Exception {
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
        asset.setActualHaircut(new BigDecimal("0.7"));
        asset.setAllocationCluster(cluster);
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

        AllocationRun run = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class)
                .runAllocation(cluster, ContainerTestSupport.systemContext(), null);

        List<Long> loans = crud.runJPQLQuery("select r.loan.id from LoanAllocationResult r where r.allocationRun.id = ?1", run.getId());
        assertEquals(loan.getId(), loans.get(0));
        List<BigDecimal> realizable = crud.runJPQLQuery("select r.realizableValueBCCY from AssetAllocationResult r where r.allocationRun.id = ?1", run.getId());
        assertEquals(0, new BigDecimal("700").compareTo(realizable.get(0)));
    }

    @Test
    public void tradingPartnerOfAClientIsItsHighestMappingOtherThanXna() throws Exception {
        mapping("ARM-CLUID-1", "A1");
        mapping("ARM-CLUID-1", "B2");
        mapping("ARM-CLUID-1", "XNA");
        mapping("ARM-CLUID-2", "XNA");
        AllocationRunManager bean = ContainerTestSupport.lookup("AllocationRunManagerBean", AllocationRunManager.class);

        bean.loadCaches();

        assertEquals("B2", bean.getClientSourceSystemMappingByCluid("ARM-CLUID-1"));
        assertNull(bean.getClientSourceSystemMappingByCluid("ARM-CLUID-2"));
    }

    private static void mapping(String cluid, String tradingPartnerId) throws Exception {
        ClientSourceSystemMapping mapping = new ClientSourceSystemMapping();
        mapping.setCluid(cluid);
        mapping.setTradingPartnerId(tradingPartnerId);
        ContainerTestSupport.crud().save(mapping, ContainerTestSupport.systemContext());
    }
}
