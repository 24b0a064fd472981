package cz.talberia.colmanejb.core;

import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ColmanContainerTest {

    @Test
    public void theStartFillsTheModuleCaches() throws Exception {
        FrequencyCalculationManager bean = ContainerTestSupport.lookup("FrequencyCalculationManagerBean", FrequencyCalculationManager.class);

        // no loadCaches here: the holiday cache is filled when the container starts (8 May 2025 is a seeded holiday)
        assertTrue(bean.isHoliday(new GregorianCalendar(2025, 4, 8).getTime()));
    }
}
