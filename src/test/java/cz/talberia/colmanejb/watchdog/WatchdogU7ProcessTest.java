package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.watchdog.WatchdogU7ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** U7 matching groups through the seeded CalculateUseCase rule. */
public class WatchdogU7ProcessTest {

    private MethodExecutionContext previous;

    @Before
    public void setContext() {
        previous = MethodExecutionContextTreadLocal.get();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(previous);
    }

    private static WatchdogRealEstateMatchingGroup processed(WatchdogRealEstateMatchingGroup group) throws Exception {
        ContainerTestSupport.lookup("WatchdogU7ProcessManagerBean", WatchdogU7ProcessManager.class)
                .processRealEstateMatchingGroup(group.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(WatchdogRealEstateMatchingGroup.class, group.getId());
    }

    @Test
    public void aSealWithoutAnAgreementToRegisterItOnFailsWhileAGroupOfAnotherUseCaseIsLeftAlone() throws Exception {
        WatchdogRealEstateMatchingGroup seal = processed(WatchdogMatchingGroups.group("U7", "INS", null, "ONE"));
        WatchdogRealEstateMatchingGroup other = processed(WatchdogMatchingGroups.group("U6", "INS", null, "ONE"));

        assertEquals("NONE", seal.getCandidatesForPerfectMatch());
        assertEquals("Failed", seal.getExecutionResult());
        assertEquals("processed", seal.getState());
        assertNull(other.getCandidatesForPerfectMatch());
    }
}
