/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rateapi.ejb;

import javax.ejb.Local;
import java.math.BigDecimal;
import java.util.Date;

/** Exchange rates. */
@Local
public interface RateManager {

    /** The rate of {@code currency} of type {@code rateType} valid on {@code date} (the latest from that day or before), or null. */
    BigDecimal getRateValueByParam(Date date, String rateType, String currency);
}
