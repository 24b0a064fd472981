/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a business entity: id {@code <module>/<entity class>}, its Java class, display name and
 * its field items.
 */
public class BusinessEntityDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** The entity class; read directly by the module's rule code. */
    public Class<?> javaClass;
    private String displayNameUniv;
    private final Map<String, BusinessEntityDescriptorItem> items = new LinkedHashMap<>();

    public BusinessEntityDescriptor() {
    }

    public BusinessEntityDescriptor(String id, Class<?> javaClass) {
        this.id = id;
        this.javaClass = javaClass;
        this.displayNameUniv = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public Map<String, BusinessEntityDescriptorItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return id;
    }
}
