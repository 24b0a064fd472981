/*
 * Runs the save and delete business methods of FunctionalUnitSharedItemsImp through
 * BusinessMethods, each in its own transaction. It checks the stored base-currency limit after the
 * save and that the item is gone after the delete. The test saves a EUR shared item of a CZK unit
 * directly, then runs both methods on copies found again by id.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** The shared item's save and delete operations, run as the WebDP framework dispatches them. */
public class FunctionalUnitSharedItemsImpBusinessMethodsTest {

    /**
     * Looks the method up by key and executes it under the system context, then commits. The
     * finally block clears the context and rolls back only when the commit was not reached, since
     * after a commit the thread has no transaction.
     */
    private static Object run(String methodKey, FunctionalUnitSharedItemsImp item) throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            Object result = BusinessMethods.find(FunctionalUnitSharedItemsImp.class, methodKey).execute(item, ContainerTestSupport.systemContext());
            tx.commit();
            return result;
        } finally {
            MethodExecutionContextTreadLocal.set(null);
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        }
    }

    @Test
    public void resavedSharedItemGetsItsLimitInTheBaseCurrencyAndDeleteRemovesIt() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("FUSI-1");
        unit.setCurrency("CZK");
        unit.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        unit = crud.save(unit, ContainerTestSupport.systemContext());
        FunctionalUnitSharedItemsImp item = new FunctionalUnitSharedItemsImp();
        item.setCurrency("EUR");
        item.setLimitValue(new BigDecimal("100"));
        item.setFunctionalUnit(unit);

        // Saved directly first so that it has an id and can be found again for the business
        // method.
        item = crud.save(item, ContainerTestSupport.systemContext());

        // Trace: 100 EUR at the shipped rate gives 100 × 25 = 2500 CZK as the base-currency limit.
        // compareTo is used because BigDecimal.equals also compares scale.
        FunctionalUnitSharedItemsImp saved = (FunctionalUnitSharedItemsImp) run("saveBusinessEntityMethod", crud.find(FunctionalUnitSharedItemsImp.class, item.getId()));

        // the shipped rate of EUR is 25 CZK, and CZK is the base currency
        assertEquals(0, new BigDecimal("2500").compareTo(crud.find(FunctionalUnitSharedItemsImp.class, saved.getId()).getLimitValueBCCY()));

        // The delete runs on a fresh copy in a new transaction; find returning null afterwards
        // shows the row is gone.
        run("deleteBusinessEntityMethod", crud.find(FunctionalUnitSharedItemsImp.class, saved.getId()));

        assertNull(crud.find(FunctionalUnitSharedItemsImp.class, saved.getId()));
    }
}
