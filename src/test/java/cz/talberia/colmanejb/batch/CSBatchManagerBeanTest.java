/*
 * Checks the batch manager bean, which is looked up once before all tests and shared by them. The
 * tests cover the system-date override, moving a due date to a working day relative to a system
 * date, the comma-prefixed processing-flag string on an entity, and the failed-item limit kept per
 * batch run under the MDC key batchExecutionLogID. Tests that change shared state restore it in
 * finally blocks, so later tests see the default again.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.codetablemap.CodeTableMap;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSBatchManagerBeanTest {

    private static CSBatchManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class);
    }

    /**
     * Takes a 1-based month and subtracts one, because GregorianCalendar months start at zero;
     * day(2025, 5, 8) is 8 May at local midnight, not 8 June.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @Test
    public void systemDateCanBeSetAndFollowsTheActualDateAgainWhenCleared() {
        bean.setSystemDate(day(2020, 1, 15));
        try {
            assertEquals(day(2020, 1, 15), bean.getSystemDate());
        } finally {
            bean.setSystemDate(null);
        }
        // Joda's LocalDate.toDate() is today at local midnight, so with no override the bean is
        // expected to return today's date without a time part.
        assertEquals(new org.joda.time.LocalDate().toDate(), bean.getSystemDate());
    }

    @Test
    public void dueDateOnAHolidayMovesBackToTheWorkingDayBefore() {
        // 8 May 2025 is a public holiday (Thursday), 10 May a Saturday
        assertEquals(day(2025, 5, 7), bean.getPreviousWorkingDayIfHoliday(day(2025, 5, 8), day(2025, 5, 6)));
        // Saturday 10 May steps back one day to Friday 9 May, which is still after the system date
        // of 6 May.
        assertEquals(day(2025, 5, 9), bean.getPreviousWorkingDayIfHoliday(day(2025, 5, 10), day(2025, 5, 6)));
    }

    @Test
    public void dueDateThatWouldFallOnOrBeforeTheSystemDateMovesForwardInstead() {
        // stepping back from Saturday 3 May 2025 reaches the system date (Friday 2 May): Monday 5 May follows
        assertEquals(day(2025, 5, 5), bean.getPreviousWorkingDayIfHoliday(day(2025, 5, 3), day(2025, 5, 2)));
        // The forward variant moves 1 May to Friday 2 May, and a working day such as 30 April
        // comes back unchanged.
        assertEquals(day(2025, 5, 2), bean.getNextWorkingDayIfHoliday(day(2025, 5, 1), day(2025, 4, 29)));
        assertEquals(day(2025, 4, 30), bean.getNextWorkingDayIfHoliday(day(2025, 4, 30), day(2025, 4, 29)));
    }

    @Test
    public void processingFlagsAreAddedOnceAndRemovedOneByOne() {
        CodeTableMap entity = new CodeTableMap();
        bean.addProcessingFlag("MERGE", entity);
        bean.addProcessingFlag("POST_PROCESSED", entity);
        // Adding MERGE a second time leaves the string as it was, so each flag appears once, each
        // with a leading comma.
        bean.addProcessingFlag("MERGE", entity);
        assertEquals(",MERGE,POST_PROCESSED", entity.getProcessingFlags());

        // Removing MERGE deletes only ",MERGE" and leaves ",POST_PROCESSED" in place.
        bean.removeProcessingFlag("MERGE", entity);

        assertEquals(",POST_PROCESSED", entity.getProcessingFlags());
        assertFalse(bean.hasProcessingFlag("MERGE", entity));
        assertTrue(bean.hasProcessingFlag("POST_PROCESSED", entity));
    }

    @Test
    public void eachBatchRunCountsItsOwnFailedItemsAgainstItsLimit() throws Exception {
        Exception itemFailure = new Exception("item failed");
        try {
            // Failures are counted per batchExecutionLogID in the MDC: two failures in run 960301
            // stay under its limit of 3, and the count is 2.
            MDC.put("batchExecutionLogID", "960301");
            bean.handleError(itemFailure, "Item failed", 3, "T60", null);
            bean.handleError(itemFailure, "Item failed", 3, "T60", null);
            assertEquals(2, bean.getFailedItemCount());

            // A new run id starts its own count, so one failure here gives 1, not 3.
            MDC.put("batchExecutionLogID", "960302");
            bean.handleError(itemFailure, "Item failed", 2, "T60", null);
            assertEquals(1, bean.getFailedItemCount());
            try {
                // With a limit of 2, the second failure of run 960302 makes handleError rethrow
                // the very exception it was given.
                bean.handleError(itemFailure, "Item failed", 2, "T60", null);
                fail("the second failure reaches the run's limit of 2");
            } catch (Exception e) {
                assertSame(itemFailure, e);
            }
        } finally {
            // The MDC entry is removed so the run id does not leak into other tests on the same
            // thread.
            MDC.remove("batchExecutionLogID");
        }
    }
}
