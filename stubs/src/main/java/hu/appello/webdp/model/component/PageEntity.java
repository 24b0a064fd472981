/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.component;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;

import hu.appello.webdp.model.common.ModuleSpecificEntity;

/** A configured screen page; its structure XML lists the components the page shows. */
@Entity
@Table(name = "WDP_PAGE_ENTITY")
@WebdpModule("wdp")
public class PageEntity extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @Lob
    @Column(name = "STRUCTURE_XML")
    private String structureXml;
}
