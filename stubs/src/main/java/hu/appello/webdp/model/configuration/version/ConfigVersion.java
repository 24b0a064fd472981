/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.configuration.version;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BaseEntity;

/** A version of the uploaded configuration; the active one is in use. */
@Entity
@Table(name = "WDP_CONFIG_VERSION")
@WebdpModule("wdp")
public class ConfigVersion extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACTIVE")
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
