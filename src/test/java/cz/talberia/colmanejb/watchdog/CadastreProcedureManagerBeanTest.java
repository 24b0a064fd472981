/*
 * Looks procedures up by number through CadastreProcedureManager. A saved number returns that
 * procedure, and a number no procedure has returns null. A number saved on two procedures makes
 * the lookup throw with NonUniqueResultException among its causes rather than pick one of them.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.persistence.NonUniqueResultException;

import org.junit.Test;

import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colmanapi.watchdog.CadastreProcedureManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CadastreProcedureManagerBeanTest {

    /**
     * Sets the number by field name and saves the procedure with the system context.
     */
    private static CadastreProcedure procedure(String number) throws Exception {
        CadastreProcedure procedure = new CadastreProcedure();
        ContainerTestSupport.with(procedure, "cadastreProcedureNumber", number);
        return ContainerTestSupport.crud().save(procedure, ContainerTestSupport.systemContext());
    }

    @Test
    public void procedureIsFoundByItsNumber() throws Exception {
        CadastreProcedureManager bean = ContainerTestSupport.lookup("CadastreProcedureManagerBean", CadastreProcedureManager.class);
        CadastreProcedure saved = procedure("V-T1-1/2025");

        assertEquals(saved.getId(), bean.getCadastreProcedureByNumber("V-T1-1/2025").getId());
        // A number that differs by one character gives null, not an exception.
        assertNull(bean.getCadastreProcedureByNumber("V-T1-0/2025"));
    }

    @Test
    public void numberUsedTwiceIsAnError() throws Exception {
        CadastreProcedureManager bean = ContainerTestSupport.lookup("CadastreProcedureManagerBean", CadastreProcedureManager.class);
        procedure("V-T1-2/2025");
        // The second save with the same number goes through, so the duplicate is caught only by
        // the lookup.
        procedure("V-T1-2/2025");
        try {
            bean.getCadastreProcedureByNumber("V-T1-2/2025");
            // fail throws an AssertionError, which the RuntimeException catch does not take.
            fail("one of two procedures with the same number was returned");
        } catch (RuntimeException e) {
            ContainerTestSupport.causeOf(e, NonUniqueResultException.class);
        }
    }
}
