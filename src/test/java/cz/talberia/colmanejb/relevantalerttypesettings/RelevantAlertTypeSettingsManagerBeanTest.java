/*
 * Checks, with the container running, that the bean's list of alert types relevant to BR0032 holds
 * a type whose settings row is flagged inBR0032 and leaves out one that is not flagged.
 */
package cz.talberia.colmanejb.relevantalerttypesettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.partner.RelevantAlertTypeSettings;
import cz.talberia.colmanapi.relevantalerttypesettings.RelevantAlertTypeSettingsManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class RelevantAlertTypeSettingsManagerBeanTest {

    @Test
    public void onlyAlertTypesFlaggedForBR0032AreRelevant() throws Exception {
        RelevantAlertTypeSettingsManager bean = ContainerTestSupport.lookup("RelevantAlertTypeSettingsManagerBean",
                RelevantAlertTypeSettingsManager.class);
        for (String type : new String[] {"T1_BANKRUPTCY", "T1_DEATH"}) {
            RelevantAlertTypeSettings settings = new RelevantAlertTypeSettings();
            ContainerTestSupport.with(settings, "alertType", type);
            // Only T1_BANKRUPTCY gets the flag set to true; T1_DEATH is saved with false.
            ContainerTestSupport.with(settings, "inBR0032", "T1_BANKRUPTCY".equals(type));
            ContainerTestSupport.crud().save(settings, ContainerTestSupport.systemContext());
        }

        List<String> relevant = bean.getBR32RelevantAlertTypes();

        // Other stored settings may also be in the list, so only membership of the two types is
        // checked.
        assertTrue(relevant.contains("T1_BANKRUPTCY"));
        assertFalse(relevant.contains("T1_DEATH"));
    }
}
