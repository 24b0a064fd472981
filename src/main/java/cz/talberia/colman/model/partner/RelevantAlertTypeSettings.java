/*
 * Persists one alert type as text with a nullable inBR0032 flag in CMS_RELEVANT_ALERT_TYPE.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_RELEVANT_ALERT_TYPE")
public class RelevantAlertTypeSettings extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ALERT_TYPE", length = 4000)
    private String alertType;

    /**
     * Boolean rather than boolean, so the column may hold null as a third state besides true and
     * false, and callers must handle it.
     */
    @Column(name = "IN_BR0032")
    private Boolean inBR0032;

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public Boolean getInBR0032() {
        return inBR0032;
    }

    public void setInBR0032(Boolean inBR0032) {
        this.inBR0032 = inBR0032;
    }
}
