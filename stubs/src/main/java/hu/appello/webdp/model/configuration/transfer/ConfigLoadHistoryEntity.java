/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.configuration.transfer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.util.EJBHelper;

/** One configuration load: the package loaded, when, and what it reported. */
@Entity
@Table(name = "WDP_CONFIG_LOAD_HISTORY")
@WebdpModule("wdp")
public class ConfigLoadHistoryEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "PACKAGE_NAME")
    private String packageName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LOAD_TIME")
    private Date loadTime;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Date getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(Date loadTime) {
        this.loadTime = loadTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The state machine of this entity. */
    public StateMachine getStateMachine() {
        return EJBHelper.getInstance().getEjb(StateMachineManager.class).getStateMachine(this, null);
    }
}
