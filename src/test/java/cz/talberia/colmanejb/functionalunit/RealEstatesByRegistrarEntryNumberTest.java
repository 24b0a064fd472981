/*
 * Checks callGetREByRegistrarEntryNumber with one pledge registry entry number per call, and with
 * a malformed number. For each of two procedures it saves a fresh unit, asks for the number, and
 * expects exactly one lot under the returned synchronization. That lot must carry the procedure's
 * territory, main lot number and entry number, and the synchronization must point at that unit. A
 * malformed number must then raise a ValidationException.
 */
package cz.talberia.colmanejb.functionalunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;

/** The real estates of a cadastre procedure asked from the cadastre proxy by a pledge registry entry number, kept with the unit's synchronization. */
public class RealEstatesByRegistrarEntryNumberTest {

    @After
    public void signOut() {
        // Clears the context the test sets, even when the test fails.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void theLotOfEachProcedureIsKeptWithTheSynchronizationAndAMalformedNumberIsRefused() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnitManager bean = ContainerTestSupport.lookup("FunctionalUnitManagerBean", FunctionalUnitManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // Null only until the loop runs; afterwards it holds the unit of the last procedure, which
        // the malformed request uses.
        FunctionalUnit unit = null;
        // Each row holds the entry number, the expected cadastre territory and the expected main
        // lot number, in that order.
        for (String[] procedure : new String[][] {{"V-1234/2024-702", "610186", "456"}, {"V-4410/2024-101", "600016", "877"}}) {
            unit = new FunctionalUnit();
            unit.setAssetId("T27-SYNC-" + procedure[1]);
            unit = crud.save(unit, ContainerTestSupport.systemContext());

            CadastreSynchronization synchronization = bean.callGetREByRegistrarEntryNumber(unit, Collections.singleton(procedure[0]));

            List<LotREAI> lots = crud.runJPQLQuery("select i from LotREAI i where i.cadastreSynchronization.id = ?1", synchronization.getId());
            assertEquals(1, lots.size());
            assertEquals(procedure[1], lots.get(0).getCadastreTerritory());
            assertEquals(procedure[2], lots.get(0).getCadastreLotNumberMain());
            assertEquals(procedure[0], lots.get(0).getPledgeRegistryEntryNumbers());
            assertEquals(unit.getId(), crud.find(CadastreSynchronization.class, synchronization.getId()).getFunctionalUnit().getId());
        }
        try {
            bean.callGetREByRegistrarEntryNumber(unit, Collections.singleton("V-4410-2024"));
            fail("a malformed entry number was asked for");
        } catch (ValidationException e) {
            // The message doubles as the assertion message so a failure shows it; only whether it
            // contains the key is checked.
            assertTrue(e.getMessage(), e.getMessage().contains("cscollateral/EMSG454"));
        }
    }
}
