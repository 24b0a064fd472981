/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rateapi.ejb;

import javax.ejb.Local;

@Local
public interface HolidayManager {

}
