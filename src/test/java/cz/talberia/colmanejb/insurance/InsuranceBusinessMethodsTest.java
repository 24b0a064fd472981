package cz.talberia.colmanejb.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The insurance's save business method, run by its state machine's "create" transition. */
public class InsuranceBusinessMethodsTest {

    @Test
    public void newPassivelyMonitoredInsuranceGetsAnAdequateActualMonitoring() throws Exception {
        Insurance insurance = new Insurance();
        insurance.setMonitoringType("P");
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        StateMachineTransitionInstance create = stateMachines.startTransition(insurance, "cscollateral/InsuranceStateMachine", "create", tctx, false);
        Insurance created = (Insurance) stateMachines.finishTransition(create, tctx).getEntity();

        InsuranceMonitoring monitoring = ContainerTestSupport.lookup("InsuranceManagerBean", InsuranceManager.class).getActualInsuranceMonitoring(created);
        assertNotNull(monitoring);
        assertEquals(Boolean.TRUE, monitoring.getAdequacy());
        assertEquals(Boolean.TRUE, ContainerTestSupport.crud().find(Insurance.class, created.getId()).getAdequacy());
    }
}
