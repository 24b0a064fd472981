/*
 * Extends the Kafka notification with a collateral code, form and id, a party type and a primary
 * user name. All are stored as text in CMS_TASK_NOTIFICATION next to every other notification
 * kind, and all have setters only.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A Kafka notification offering a quittance. */
@Entity
public class QuittanceOfferKafkaTaskNotification extends KafkaTaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "COLLATERAL_CODE")
    private String collateralCode;

    @Column(name = "COLLATERAL_FORM")
    private String collateralForm;

    /**
     * The column is COLLATERAL_ID_VAL because COLLATERAL_ID in the same table is already
     * TaskNotification's collateral join column.
     */
    @Column(name = "COLLATERAL_ID_VAL")
    private String collateralId;

    @Column(name = "PARTY_TYPE")
    private String partyType;

    @Column(name = "PRIMARY_SERVIC_USER")
    private String primaryServicUser;

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public void setCollateralId(String collateralId) {
        this.collateralId = collateralId;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public void setPrimaryServicUser(String primaryServicUser) {
        this.primaryServicUser = primaryServicUser;
    }
}
