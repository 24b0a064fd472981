package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** U6 matching groups through the seeded CalculateUseCase and CalculateBusinessScenario rules. */
public class WatchdogU6ProcessTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    private static WatchdogRealEstateMatchingGroup processed(WatchdogRealEstateMatchingGroup group) throws Exception {
        ContainerTestSupport.lookup("WatchdogU6ProcessManagerBean", WatchdogU6ProcessManager.class)
                .processRealEstateMatchingGroup(group.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(WatchdogRealEstateMatchingGroup.class, group.getId());
    }

    @Test
    public void eachGroupOfAU6EventIsProcessedInTheScenarioOfItsChangeAndAGroupOfAnotherUseCaseIsLeftAlone() throws Exception {
        WatchdogRealEstateMatchingGroup updated = processed(WatchdogMatchingGroups.group("U6", "UPD", null, "ONE"));
        WatchdogRealEstateMatchingGroup erased = processed(WatchdogMatchingGroups.group("U6", "DEL", null, "ONE"));
        WatchdogRealEstateMatchingGroup sealEvent = processed(WatchdogMatchingGroups.group("U7", "UPD", null, "ONE"));

        assertEquals("OTHER_RE_JPV", updated.getBusinessScenario());
        assertEquals("processed", updated.getState());
        assertEquals("AUTOMATIC_ERASURE_OF_ITEMS", erased.getBusinessScenario());
        assertEquals("processed", erased.getState());
        assertNull(sealEvent.getBusinessScenario());
    }
}
