/*
 * Covers lookups of allocation results: the loan-to-asset result for a loan and collateral, and
 * the results that belong to a modeling entity. Each test saves its rows through the CRUD bean,
 * with creation times and model links set by hand, then queries the allocation bean.
 */
package cz.talberia.colmanejb.allocation;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.AllocationManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class AllocationManagerBeanTest {

    private final CrudManager crud;

    /**
     * JUnit builds a new instance for each test method, so the CRUD bean is looked up once per
     * test.
     */
    public AllocationManagerBeanTest() throws Exception {
        crud = ContainerTestSupport.crud();
    }

    @Test
    public void newestLegalLoanAssetResultIsPickedAndModelResultsStayInTheirModel() throws Exception {
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        CollateralAsset asset = crud.save(new CollateralAsset(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(asset);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        BasicLoan loan = crud.save(new BasicLoan(), ContainerTestSupport.systemContext());
        // Creation times are 1,000,000, 3,000,000 and 5,000,000 ms after the epoch. The newest of
        // all belongs to the model, so the lookup outside models must skip it and return the one
        // at 3,000,000.
        loanAssetResult(loan, asset, null, new Date(1000000L));
        LoanAssetAllocationResult newest = loanAssetResult(loan, asset, null, new Date(3000000L));
        LoanAssetAllocationResult modeled = loanAssetResult(loan, asset, model, new Date(5000000L));
        AllocationManager bean = ContainerTestSupport.lookup("AllocationManagerBean", AllocationManager.class);

        // The lookup takes the collateral's id while the results hold its asset, so the bean has
        // to get from the collateral to its asset.
        assertEquals(newest.getId(), bean.getLoanAssetAllocationResult(loan.getId(), collateral.getId()).getId());
        List<LoanAssetAllocationResult> inModel = bean.getLoanAssetResultsInModeling(model);
        assertEquals(1, inModel.size());
        assertEquals(modeled.getId(), inModel.get(0).getId());
    }

    @Test
    public void assetResultsWithoutAnAssetAreLeftOutOfTheModel() throws Exception {
        ModelingEntity model = crud.save(new ModelingEntity(), ContainerTestSupport.systemContext());
        AssetAllocationResult withAsset = new AssetAllocationResult();
        withAsset.setModelingEntity(model);
        withAsset.setCollateralAsset(crud.save(new CollateralAsset(), ContainerTestSupport.systemContext()));
        withAsset = crud.save(withAsset, ContainerTestSupport.systemContext());
        // Same model but no asset: this result must be left out of the model's results.
        AssetAllocationResult withoutAsset = new AssetAllocationResult();
        withoutAsset.setModelingEntity(model);
        crud.save(withoutAsset, ContainerTestSupport.systemContext());
        AllocationManager bean = ContainerTestSupport.lookup("AllocationManagerBean", AllocationManager.class);

        List<AssetAllocationResult> results = bean.getAssetResultsInModeling(model);

        assertEquals(1, results.size());
        assertEquals(withAsset.getId(), results.get(0).getId());
    }

    /**
     * Saves a loan-to-asset result with the creation time set here, which is what orders the
     * results in the test above.
     */
    private LoanAssetAllocationResult loanAssetResult(BasicLoan loan, CollateralAsset asset, ModelingEntity model, Date created) {
        LoanAssetAllocationResult result = new LoanAssetAllocationResult();
        result.setLoanProduct(loan);
        result.setCollateralAsset(asset);
        result.setModelingEntity(model);
        result.setCreateTime(created);
        return crud.save(result, ContainerTestSupport.systemContext());
    }
}
