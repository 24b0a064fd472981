/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

/** Resolution of a date field, with the date format of each. */
public enum DateResolution {

    YEAR("yyyy"), MONTH("MM.yyyy"), DAY("dd.MM.yyyy"), HOUR("dd.MM.yyyy HH"), MIN("dd.MM.yyyy HH:mm"), SEC("dd.MM.yyyy HH:mm:ss");

    private final String dateFormat;

    DateResolution(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
