/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

/**
 * Configuration entity owned by a WebDP module. Its identifier is a string built from the module
 * and the reference name, e.g. {@code cscollateral/CBCOL_EvaluationType}.
 */
@MappedSuperclass
public abstract class ModuleSpecificEntity extends AuditedEntity<String> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ID", length = 255)
    private String id;

    @Column(name = "MODULE_NAME")
    private String moduleName;

    @Column(name = "REFERENCE_NAME")
    private String referenceName;

    @Column(name = "VERSION")
    private Long version;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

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

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /** Builds the identifier {@code module/referenceName} when it was not given. */
    @PrePersist
    protected void buildId() {
        if (id == null && referenceName != null) {
            id = moduleName == null ? referenceName : moduleName + "/" + referenceName;
        }
    }
}
