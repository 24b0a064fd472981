/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rateapi.ejb;

import javax.ejb.Local;
import java.util.Date;

/** Non-working days. */
@Local
public interface HolidayManager {

    /** True for a stored holiday or weekend day, and for a Saturday or Sunday. */
    boolean isHoliday(Date date);

    /** The first working day after {@code date}. */
    Date getNextWorkday(Date date);
}
