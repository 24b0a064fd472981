/*
 * A KafkaTaskNotification subtype for cadastre changes. It adds the change type, event type,
 * cadastre procedure number and the collateral provider's cluid as plain string columns. Code can
 * set all four, but the cluid cannot be read back through this class; JPA reads and writes the
 * field directly.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A Kafka notification about a cadastre change. */
@Entity
public class CadastreChangeKafkaTaskNotification extends KafkaTaskNotification {

    private static final long serialVersionUID = 1L;

    /**
     * No allowed values are enforced for the change and event types; they are stored exactly as
     * set.
     */
    @Column(name = "CADASTRE_CHANGE_TYPE")
    private String cadastreChangeType;

    @Column(name = "CADASTRE_EVENT_TYPE")
    private String cadastreEventType;

    @Column(name = "CADASTRE_PROCEDURE_NUMBER")
    private String cadastreProcedureNumber;

    @Column(name = "COLLATERAL_PROVIDER_CLUID")
    private String collateralProviderCluid;

    public String getCadastreChangeType() {
        return cadastreChangeType;
    }

    public void setCadastreChangeType(String cadastreChangeType) {
        this.cadastreChangeType = cadastreChangeType;
    }

    public String getCadastreEventType() {
        return cadastreEventType;
    }

    public void setCadastreEventType(String cadastreEventType) {
        this.cadastreEventType = cadastreEventType;
    }

    public String getCadastreProcedureNumber() {
        return cadastreProcedureNumber;
    }

    public void setCadastreProcedureNumber(String cadastreProcedureNumber) {
        this.cadastreProcedureNumber = cadastreProcedureNumber;
    }

    public void setCollateralProviderCluid(String collateralProviderCluid) {
        this.collateralProviderCluid = collateralProviderCluid;
    }
}
