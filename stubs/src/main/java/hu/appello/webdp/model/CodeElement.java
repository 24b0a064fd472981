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

/**
 * One code of a code list; its id is {@code <code base id>/<code>} and its reference name the code.
 */
@Entity
@Table(name = "WDP_CODE_ELEMENT")
@WebdpModule("wdp")
public class CodeElement extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CODE_BASE_ID")
    private CodeBase codeBase;

    @Column(name = "DISPLAY_NAME_UNIV")
    private String displayNameUniv;

    @Column(name = "DESCRIPTION", length = 2000)
    private String description;

    @Column(name = "ACTIVE")
    private Boolean active = Boolean.TRUE;

    @Column(name = "ORDER_NO")
    private Integer orderNo;

    public CodeBase getCodeBase() {
        return codeBase;
    }

    public void setCodeBase(CodeBase codeBase) {
        this.codeBase = codeBase;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(Integer orderNo) {
        this.orderNo = orderNo;
    }
}
