package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.batch.AllocationClusterBatchManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class AllocationClusterBatchManagerBeanTest {

    private static <E extends AuditedEntity<?>> E save(E entity) throws Exception {
        return ContainerTestSupport.crud().save(entity, ContainerTestSupport.systemContext());
    }

    private static BasicLoan activeLoan() throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        return save(loan);
    }

    private static Long clusterOf(String entity, Long id) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        List<Long> ids = crud.runJPQLQuery("SELECT e.allocationCluster.id FROM " + entity + " e WHERE e.id = ?", id);
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Test
    public void aLoanItsCollateralAndTheAssetShareAClusterApartFromAnUnsecuredLoan() throws Exception {
        AllocationClusterBatchManager bean = ContainerTestSupport.lookup("AllocationClusterBatchManagerBean", AllocationClusterBatchManager.class);
        BasicLoan secured = activeLoan();
        BasicLoan unsecured = activeLoan();
        CollateralAsset asset = save(new CollateralAsset());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(asset);
        collateral = save(collateral);
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(secured);
        link.setCollateral(collateral);
        save(link);

        assertEquals(BatchJobExitCode.SUCCESS, bean.doRefreshClusters());

        Long cluster = clusterOf("BasicLoan", secured.getId());
        assertNotNull(cluster);
        assertEquals(cluster, clusterOf("Collateral", collateral.getId()));
        assertEquals(cluster, clusterOf("CollateralAsset", asset.getId()));
        assertNotEquals(cluster, clusterOf("BasicLoan", unsecured.getId()));
    }
}
