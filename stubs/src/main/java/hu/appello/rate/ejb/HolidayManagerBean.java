/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rate.ejb;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TemporalType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import hu.appello.rate.model.Holiday;
import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.rateapi.util.HolidayType;

/** {@link HolidayManager} over the holiday rows. */
@Stateless
public class HolidayManagerBean implements HolidayManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public boolean isHoliday(Date date) {
        Date day = midnight(date);
        List<Holiday> rows = em.createQuery("select h from Holiday h where h.holidayDate = ?1", Holiday.class)
                .setParameter(1, day, TemporalType.DATE).getResultList();
        for (Holiday h : rows) {
            if (h.getType() == HolidayType.HOLIDAY || h.getType() == HolidayType.WEEKEND) {
                return true;
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    @Override
    public Date getNextWorkday(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(midnight(date));
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (isHoliday(c.getTime()));
        return c.getTime();
    }

    private static Date midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
