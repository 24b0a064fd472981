package cz.talberia.colmanejb.rules;

import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Years;

/**
 * Date related functions for DQL in Colman.
 */
@RuleFunctionContainer("csdate")
public class CSDateRuleUtil {

    /**
     * Only static functions, exposed to DQL through the "csdate" container; never instantiated.
     */
    private CSDateRuleUtil() {
    }

    /**
     * Returns a new date (dateIncremented) by adding days to the original one.
     *
     * @param date original date
     * @param days number of days to increment date
     * @return dateIncremented
     */
    public static Date plusDays(Date date, int days) {
        // Adds calendar days in the default time zone, so the local time of day is kept even
        // across a daylight saving change.
        DateTime dt = new DateTime(date.getTime());

        return dt.plusDays(days).toDate();
    }

    public static Date plusMonths(Date date, int months) {
        DateTime dt = new DateTime(date.getTime());

        // Joda clamps to the last valid day of the target month, so adding 1 month to 31 January
        // gives the last day of February.
        return dt.plusMonths(months).toDate();
    }

    public static Date plusYears(Date date, int years) {
        DateTime dt = new DateTime(date.getTime());

        return dt.plusYears(years).toDate();
    }
    
    /**
     * Function calculates absolute difference in whole days between 2 dates.
     * @param dateStart date1
     * @param dateEnd date2
     * @return difference in days
     */
    public static long getDifferenceInDays(Date dateStart, Date dateEnd) {
        DateTime dt1 = new DateTime(dateStart.getTime());
        DateTime dt2 = new DateTime(dateEnd.getTime());

        if (dt1.isBefore(dt2)){
            // Interval rejects an end before its start, hence the ordering. Milliseconds are
            // divided by 86,400,000 and truncated, so 47 hours gives 1 day.
            return new Interval(dt1, dt2).toDurationMillis() / DateTimeConstants.MILLIS_PER_DAY;
        }
        
        // Also reached for equal dates, which give 0.
        return new Interval(dt2, dt1).toDurationMillis() / DateTimeConstants.MILLIS_PER_DAY;
    }

    /**
     * Date difference (dateEnd - dateStart) in days.
     * 
     * @param dateStart
     * @param dateEnd
     * @return difference in days, negative if dateStart is after dateEnd
     */
    public static long getDifferenceInDaysWithCheck(Date dateStart, Date dateEnd) {
        DateTime dt1 = new DateTime(dateStart.getTime());
        DateTime dt2 = new DateTime(dateEnd.getTime());
        boolean negate = false;
        Interval interval;
        
        // The earlier date must start the Interval; the sign is restored afterwards.
        if (dt1.compareTo(dt2) > 0) {
            interval = new Interval(dt2, dt1); 
            negate = true;
        } else {
            interval = new Interval(dt1, dt2);
        }
        
        // Truncation happens before the sign is applied, so start 36 hours after end gives -1.
        return interval.toDurationMillis() / DateTimeConstants.MILLIS_PER_DAY * (negate ? -1 : 1);
    }

    /**
     * Function for calculation difference in years convertet to int (for dql).
     * double value can be get using interval or duration
     * @param dateStart date1
     * @param dateEnd date2
     * @return difference in whole years
     */
    public static int getDifferenceInYearsWithCheck(Date dateStart, Date dateEnd) {
        DateTime dt1 = new DateTime(dateStart.getTime());
        DateTime dt2 = new DateTime(dateEnd.getTime());
                
        if (dt1.compareTo(dt2) > 0) {
            // Only whole years count, and the result is never negative. For example, 1 March 2020
            // to 28 February 2023 gives 2.
            return Years.yearsBetween(dt2, dt1).getYears(); 
        }

        return Years.yearsBetween(dt1, dt2).getYears();
    }


    /**
     * Date difference (dateEnd - dateStart) in years.
     * 
     * @param dateStart
     * @param dateEnd
     * @return difference in whole years
     */
    public static int getDifferenceInYears(Date dateStart, Date dateEnd) {
        DateTime dt1 = new DateTime(dateStart.getTime());
        DateTime dt2 = new DateTime(dateEnd.getTime());
        
        // yearsBetween is signed. Here it returns a negative value, which the minus turns
        // positive, so the result is always dateEnd minus dateStart. For example, 1 January 2020
        // to 1 June 2022 gives 2, and the reversed order gives -2.
        if (dt1.compareTo(dt2) < 0) {
            return -Years.yearsBetween(dt2, dt1).getYears(); 
        } 

        return Years.yearsBetween(dt1, dt2).getYears();
    }
    
    /**
     * Date difference in minutes.
     * 
     * @return difference in minutes
     */
    public static int getDifferenceInMinutes(Date dateStart, Date dateEnd) {
        DateTime dt1 = new DateTime(dateStart.getTime());
        DateTime dt2 = new DateTime(dateEnd.getTime());

        if (dt1.compareTo(dt2) > 0) {   
            // Positive when dateStart is before dateEnd; partial minutes are dropped.
            return -Minutes.minutesBetween(dt2, dt1).getMinutes();
        }

        return Minutes.minutesBetween(dt1, dt2).getMinutes();
    }

    /**
     * Checks if the date is a holiday using HolidayManager.
     * 
     * @param date
     * @return true if the date is holiday
     */
    public static boolean isHoliday(Date date) {
        // Looked up on every call, because this static class has no injection.
        HolidayManager holidayManager = EJBHelper.getInstance().getEjb(HolidayManager.class);

        return holidayManager.isHoliday(date);
    }
}
