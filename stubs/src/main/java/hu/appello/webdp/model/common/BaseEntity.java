/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/** The usual entity base: generated {@code Long} identifier, version column (no optimistic locking: the module never reads it), deleted flag. */
@MappedSuperclass
public abstract class BaseEntity extends AbstractBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "VERSION")
    private Long version;

    /** Logical deletion flag. */
    @Column(name = "DELETED")
    private Boolean deleted;

    public Boolean isDeleted() {
        return deleted;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
