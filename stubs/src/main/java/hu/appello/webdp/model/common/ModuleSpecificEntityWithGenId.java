/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/** Module-owned entity with a generated {@code Long} identifier besides its reference name. */
@MappedSuperclass
public abstract class ModuleSpecificEntityWithGenId extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "MODULE_NAME")
    private String moduleName;

    @Column(name = "REFERENCE_NAME")
    private String referenceName;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }
}
