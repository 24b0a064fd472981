/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.component;

import javax.persistence.Entity;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;

import hu.appello.webdp.model.common.ModuleSpecificEntity;

@Entity
@Table(name = "WDP_FILTER_COMPONENT")
@WebdpModule("wdp")
public class FilterComponentEntity extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;
}
