/*
 * Checks that one callGetREByRegistrarEntryNumber call with two pledge registry entry numbers puts
 * two lots under the returned synchronization, each with its own real estate id and entry number.
 * The lots are read back with a JPQL projection and compared with fixed values.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** One synchronization of a unit asking the cadastre proxy for the real estates of several pledge registry entry numbers. */
public class SynchronizationOfSeveralEntryNumbersTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    /** The procedures of Brno (lot 456/2) and Praha (lot 877) give two lots, each known by its own technical key. */
    @Test
    public void theLotsOfTwoProceduresStayTwoItemsEachWithItsOwnKeyAndNumber() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnitManager bean = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T30-SYNC-TWO");
        unit = crud.save(unit, ContainerTestSupport.systemContext());

        // A HashSet gives the numbers no order, so the query's ordering, not the request's,
        // decides the row order below.
        CadastreSynchronization synchronization = bean.callGetREByRegistrarEntryNumber(unit,
                new HashSet<>(Arrays.asList("V-1234/2024-702", "V-4410/2024-101")));

        // Two selected fields make each row an Object[] of real estate id then entry number.
        // Ordering by territory puts "600016" before "610186", which fixes the row each assertion
        // reads.
        List<Object[]> lots = crud.runJPQLQuery("select i.realEstateID, i.pledgeRegistryEntryNumbers from LotREAI i"
                + " where i.cadastreSynchronization.id = ?1 order by i.cadastreTerritory", synchronization.getId());
        assertEquals(2, lots.size());
        assertEquals("LOT/600016/BUILDLOT/PKN/877/", lots.get(0)[0]);
        assertEquals("V-4410/2024-101", lots.get(0)[1]);
        assertEquals("LOT/610186/LANDLOT/PKN/456/2", lots.get(1)[0]);
        assertEquals("V-1234/2024-702", lots.get(1)[1]);
    }
}
