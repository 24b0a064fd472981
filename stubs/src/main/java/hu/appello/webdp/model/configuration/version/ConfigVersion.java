/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.configuration.version;

import javax.persistence.Entity;
import javax.persistence.Table;

import hu.appello.webdp.model.common.BaseEntity;

@Entity
@Table(name = "WDP_CONFIG_VERSION")
public class ConfigVersion extends BaseEntity {

    private static final long serialVersionUID = 1L;

}
