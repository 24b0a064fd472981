/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/** Descriptor of a date field: its resolution. */
public class DateFieldDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private DateResolution resolution = DateResolution.DAY;

    public DateFieldDescriptor() {
    }

    public DateFieldDescriptor(DateResolution resolution) {
        this.resolution = resolution;
    }

    public DateResolution getResolution() {
        return resolution;
    }

    public void setResolution(DateResolution resolution) {
        this.resolution = resolution;
    }
}
