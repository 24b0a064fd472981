/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.systemproperty;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;

/** Parses date values written in one of the {@link DateResolution} formats. */
public final class DateResolutionUtil {

    private DateResolutionUtil() {
    }

    /** The date of {@code value} in the finest {@link DateResolution} format that reads all of it; null for an empty value. */
    public static Date toDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        DateResolution[] resolutions = DateResolution.values();
        for (int i = resolutions.length - 1; i >= 0; i--) {
            SimpleDateFormat f = new SimpleDateFormat(resolutions[i].getDateFormat());
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(value.trim(), pos);
            if (d != null && pos.getIndex() == value.trim().length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }
}
