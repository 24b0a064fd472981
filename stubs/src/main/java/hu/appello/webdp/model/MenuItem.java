/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/** An item of the application menu, under its parent. */
@Entity
@Table(name = "WDP_MENU_ITEM")
@WebdpModule("wdp")
public class MenuItem extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    private MenuItem parent;

    public MenuItem getParent() {
        return parent;
    }

    public void setParent(MenuItem parent) {
        this.parent = parent;
    }
}
