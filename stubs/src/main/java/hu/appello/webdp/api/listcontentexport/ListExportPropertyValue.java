/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.listcontentexport;

import java.io.Serializable;

/** The value a list export shows for a property. */
public class ListExportPropertyValue<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;

    public ListExportPropertyValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
