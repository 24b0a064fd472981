/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.authorization;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;

import hu.appello.webdp.model.common.ModuleSpecificEntity;

@Entity
@Table(name = "WDP_MODULEROLE")
@WebdpModule("wdp")
public class ModuleRole extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    /** The names of the rights the role grants (ColmanUserManagerBean fetches them with the roles). */
    @ElementCollection
    @CollectionTable(name = "WDP_RIGHT", joinColumns = @JoinColumn(name = "MODULE_ROLE_ID"))
    @Column(name = "NAME")
    private Set<String> rights = new HashSet<>();
}
