/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rateapi.util;

/** Kinds of non-working days. */
public enum HolidayType {

    HOLIDAY, WEEKEND
}
