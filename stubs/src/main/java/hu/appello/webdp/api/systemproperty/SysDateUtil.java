/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.systemproperty;

import java.util.Calendar;
import java.util.Date;

import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.util.EJBHelper;

/**
 * The system date: the value of the system property {@code wdp/sysdate/sysdate}, or today when
 * that property follows the actual date (or is missing or empty).
 */
public final class SysDateUtil {

    public static final String SYSDATE_PROPERTY = "wdp/sysdate/sysdate";

    private SysDateUtil() {
    }

    public static Date getSysDate() {
        try {
            SystemPropertyEntity p = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getSystemProperty(SYSDATE_PROPERTY);
            if (!Boolean.TRUE.equals(p.getActualDate())) {
                Date d = DateResolutionUtil.toDate(p.getValue());
                if (d != null) {
                    return d;
                }
            }
        } catch (SystemPropertyNotFoundException e) {
            // today, below
        }
        return today();
    }

    /** Today at midnight. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
