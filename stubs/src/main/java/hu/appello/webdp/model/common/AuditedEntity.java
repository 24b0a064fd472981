/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.common;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Root of the WebDP entity bases: audit columns (who and when created and last changed, by which
 * transition), the state field that WebDP state machines move and the business entity descriptor id. The identifier is declared by the subclasses
 * ({@link AbstractBaseEntity}: generated {@code Long}; {@link ModuleSpecificEntity}: {@code String}).
 */
@MappedSuperclass
public abstract class AuditedEntity<ID extends Serializable> implements BusinessEntityHolder<ID> {

    private static final long serialVersionUID = 1L;

    @Column(name = "CREATE_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    @Column(name = "CREATE_USER")
    private String createUser;

    @Column(name = "LAST_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    @Column(name = "LAST_USER")
    private String lastUser;

    @Column(name = "LAST_TRANSITION")
    private String lastTransition;

    @Column(name = "STATE")
    private String state;

    /** The WebDP business entity descriptor of the row, {@code <module>/<entity class>}. */
    @Column(name = "BUSINESS_ENTITY_DESCRIPTOR_ID")
    private String businessEntityDescriptorId;

    @Override
    public abstract ID getId();

    @Override
    public abstract void setId(ID id);

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    public String getLastTransition() {
        return lastTransition;
    }

    public void setLastTransition(String lastTransition) {
        this.lastTransition = lastTransition;
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Fills the create time and the business entity descriptor id before the row is first written. The last time
     * stays empty until the audit interceptor writes the row: the history interceptor reads an empty last time as
     * a newly created record.
     */
    @PrePersist
    protected void auditOnCreate() {
        if (createTime == null) {
            createTime = new Date();
        }
        if (businessEntityDescriptorId == null) {
            businessEntityDescriptorId = hu.appello.webdp.model.annotation.ModuleUtils.getModulAndEntityUrlForEntity(getClass());
        }
    }

    @PreUpdate
    protected void auditOnUpdate() {
        lastTime = new Date();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getId() == null || !(o instanceof AuditedEntity)) {
            return false;
        }
        Class<?> a = org.hibernate.proxy.HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class<?> b = org.hibernate.proxy.HibernateProxyHelper.getClassWithoutInitializingProxy(o);
        if (!a.isAssignableFrom(b) && !b.isAssignableFrom(a)) {
            return false;
        }
        return getId().equals(((AuditedEntity<?>) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? System.identityHashCode(this) : getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getId() + "]";
    }
}
