/*
 * Checks the frequency calculation bean's holiday test and next and previous work day after its
 * caches are loaded.
 */
package cz.talberia.colmanejb.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class FrequencyCalculationManagerBeanTest {

    @Test
    public void workDaysStepOverTheLoadedHolidays() throws Exception {
        FrequencyCalculationManager bean = ContainerTestSupport.lookup("FrequencyCalculationManagerBean", FrequencyCalculationManager.class);
        // loadCaches runs first, so the holiday checks below see the loaded calendar.
        bean.loadCaches();

        // 8 May 2025 is a public holiday of the calendar the module ships
        assertTrue(bean.isHoliday(new GregorianCalendar(2025, 4, 8, 15, 30).getTime()));
        // GregorianCalendar months start at zero, so 4 means May; the day after the holiday is an
        // ordinary work day.
        assertFalse(bean.isHoliday(new GregorianCalendar(2025, 4, 9).getTime()));
        // The next work day after the holiday is the following day at midnight.
        assertEquals(new GregorianCalendar(2025, 4, 9).getTime(), bean.getNextWorkDay(new GregorianCalendar(2025, 4, 8).getTime()));
        // The previous work day keeps the input's time of day: noon in, noon out.
        assertEquals(new GregorianCalendar(2025, 4, 7, 12, 0).getTime(), bean.getPrevWorkDay(new GregorianCalendar(2025, 4, 8, 12, 0).getTime()));
    }
}
