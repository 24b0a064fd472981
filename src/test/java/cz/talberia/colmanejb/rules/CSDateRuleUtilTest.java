/*
 * Checks the date rule helpers: signed and unsigned differences in years, days and minutes, and
 * the holiday lookup once the container is running.
 */
package cz.talberia.colmanejb.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

import cz.talberia.colmanejb.core.ColmanContainer;

public class CSDateRuleUtilTest {

    /**
     * Parses a local date-time and places it in the JVM's default time zone.
     */
    private static Date at(String isoLocal) {
        return Date.from(LocalDateTime.parse(isoLocal).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void differencesKeepOrDropTheSignAsNamed() {
        Date start = at("2020-01-01T12:00");
        Date end = at("2022-06-01T00:00");

        assertEquals(2, CSDateRuleUtil.getDifferenceInYears(start, end));
        assertEquals(-2, CSDateRuleUtil.getDifferenceInYears(end, start));
        // The years variant with the check gives 2 for reversed dates, while the days variant with
        // the check keeps the sign and gives -1; the plain days difference gives 1.
        assertEquals(2, CSDateRuleUtil.getDifferenceInYearsWithCheck(end, start));
        assertEquals(-1, CSDateRuleUtil.getDifferenceInDaysWithCheck(at("2020-01-02T12:00"), at("2020-01-01T00:00")));
        assertEquals(1, CSDateRuleUtil.getDifferenceInDays(at("2020-01-02T12:00"), at("2020-01-01T00:00")));
        // Ninety minutes counted from the later time to the earlier one comes out negative.
        assertEquals(-90, CSDateRuleUtil.getDifferenceInMinutes(at("2020-01-01T01:30"), at("2020-01-01T00:00")));
    }

    @Test
    public void holidaysComeFromTheRateModule() {
        // The container is started before the lookup, because holidays come from the rate module.
        ColmanContainer.get();

        assertTrue(CSDateRuleUtil.isHoliday(at("2025-12-24T00:00")));
        assertFalse(CSDateRuleUtil.isHoliday(at("2025-12-23T00:00")));
    }
}
