/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/** A text in the supported languages (Czech and English), id e.g. {@code cscollateral/EMSG419}. */
@Entity
@Table(name = "WDP_UNIV")
@WebdpModule("wdp")
public class UniversalLanguage extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CZ", length = 4000)
    private String cz;

    @Column(name = "EN", length = 4000)
    private String en;

    public String getCz() {
        return cz;
    }

    public void setCz(String cz) {
        this.cz = cz;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    /** The text in {@code language} ({@code cs}/{@code cz} or {@code en}); the other one when it has none. */
    public String getText(String language) {
        boolean english = language != null && language.toLowerCase().startsWith("en");
        String text = english ? en : cz;
        return text != null ? text : (english ? cz : en);
    }
}
