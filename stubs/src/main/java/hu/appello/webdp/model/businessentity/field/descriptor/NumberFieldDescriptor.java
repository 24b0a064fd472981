/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/** Descriptor of a number field: its database length (precision) and scale. */
public class NumberFieldDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer dbLength;
    private Integer dbScale;

    public NumberFieldDescriptor() {
    }

    public NumberFieldDescriptor(Integer dbLength, Integer dbScale) {
        this.dbLength = dbLength;
        this.dbScale = dbScale;
    }

    public Integer getDbLength() {
        return dbLength;
    }

    public Integer getDbScale() {
        return dbScale;
    }
}
