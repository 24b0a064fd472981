package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class FunctionalUnitManagerBeanTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    private static LotREAI unitWithLot(String assetId, String realEstateId) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        LotREAI lot = new LotREAI();
        lot.setRealEstateID(realEstateId);
        lot.setAsset(unit);
        return ContainerTestSupport.crud().save(lot, ContainerTestSupport.systemContext());
    }

    @Test
    public void crossCollateralsAreTheOtherRealUnitsHoldingTheSameRealEstate() throws Exception {
        FunctionalUnitManager bean = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class);
        LotREAI own = unitWithLot("FU-1", "RE-CROSS-1");
        LotREAI other = unitWithLot("FU-2", "RE-CROSS-1");
        unitWithLot("TEMP_FU", "RE-CROSS-1");
        unitWithLot("FU-3", "RE-CROSS-2");

        assertEquals(Collections.singleton(other.getAsset().getId()),
                bean.getCrossCollaterals(own.getId()).stream().map(CollateralAsset::getId).collect(Collectors.toSet()));
        assertEquals(Collections.singleton(other.getAsset().getId()),
                bean.getAllCrossCollaterals(own.getAsset().getId()).stream().map(CollateralAsset::getId).collect(Collectors.toSet()));
    }
}
