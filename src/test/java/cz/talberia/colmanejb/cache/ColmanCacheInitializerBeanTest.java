/*
 * Stores two code table map rows and one holiday, runs the cache initializer and then checks the
 * results through the code table map manager and the frequency calculation manager.
 */
package cz.talberia.colmanejb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colmanapi.cache.ColmanCacheInitializer;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.rate.model.Holiday;
import hu.appello.rateapi.util.HolidayType;

public class ColmanCacheInitializerBeanTest {

    @Test
    public void initLoadsTheCodeTableAndHolidayCachesFromTheStoredRows() throws Exception {
        CodeTableMapManager codeTableMaps = ContainerTestSupport.lookup("CodeTableMapManagerBean", CodeTableMapManager.class);
        // Two rows under system ESB and code T1_CACHED: a primary-out one with item OUT and value
        // 1, and a non-primary one with item IN and value 2.
        for (boolean primaryOut : new boolean[] {true, false}) {
            CodeTableMap map = new CodeTableMap();
            ContainerTestSupport.with(map, "system", "ESB");
            ContainerTestSupport.with(map, "codeTableCode", "T1_CACHED");
            ContainerTestSupport.with(map, "codeTableItemName", primaryOut ? "OUT" : "IN");
            ContainerTestSupport.with(map, "mappedValue", primaryOut ? "1" : "2");
            ContainerTestSupport.with(map, "isPrimaryOut", primaryOut);
            ContainerTestSupport.crud().save(map, ContainerTestSupport.systemContext());
        }
        Holiday holiday = new Holiday();
        // GregorianCalendar months start at 0; the same date is passed to isHoliday after init().
        ContainerTestSupport.with(holiday, "holidayDate", new GregorianCalendar(2031, 0, 2).getTime());
        ContainerTestSupport.with(holiday, "type", HolidayType.HOLIDAY);
        ContainerTestSupport.crud().save(holiday, ContainerTestSupport.systemContext());

        // init() runs only after all rows are saved, so the rows above exist when it is called.
        ContainerTestSupport.lookup("ColmanCacheInitializerBean", ColmanCacheInitializer.class).init();

        // Although two rows carry T1_CACHED, exactly one entry is expected back for that code.
        assertEquals(1, codeTableMaps.getCodeTableMapsByCodeTableCode("T1_CACHED").size());
        assertTrue(ContainerTestSupport.lookup("FrequencyCalculationManagerBean", FrequencyCalculationManager.class)
                .isHoliday(new GregorianCalendar(2031, 0, 2).getTime()));
    }
}
