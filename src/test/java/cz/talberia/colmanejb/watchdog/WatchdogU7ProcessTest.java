/*
 * Processes two matching groups through WatchdogU7ProcessManager and reads them back: one of use
 * case U7 and one of U6, both with change INS and match quality ONE. The U7 seal group is expected
 * to end processed and Failed, with candidates NONE. The U6 group is expected to be left with no
 * candidates value.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.watchdog.WatchdogU7ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** U7 matching groups through the seeded CalculateUseCase rule. */
public class WatchdogU7ProcessTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    private static WatchdogRealEstateMatchingGroup processed(WatchdogRealEstateMatchingGroup group) throws Exception {
        // Processes the group by id and then re-reads it, so the assertions see what the bean
        // stored rather than the test's copy.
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
        // Only the candidates value is checked for the U6 group. Its state and result are not
        // asserted.
        assertNull(other.getCandidatesForPerfectMatch());
    }
}
