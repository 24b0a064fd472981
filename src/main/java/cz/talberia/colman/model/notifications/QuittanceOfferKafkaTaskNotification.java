package cz.talberia.colman.model.notifications;

import javax.persistence.*;

@Entity
public class QuittanceOfferKafkaTaskNotification extends KafkaTaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "COLLATERAL_CODE")
    private String collateralCode;

    @Column(name = "COLLATERAL_FORM")
    private String collateralForm;

    @Column(name = "COLLATERAL_ID")
    private String collateralId;

    @Column(name = "PARTY_TYPE")
    private String partyType;

    @Column(name = "PRIMARY_SERVIC_USER")
    private String primaryServicUser;

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public String getCollateralId() {
        return collateralId;
    }

    public void setCollateralId(String collateralId) {
        this.collateralId = collateralId;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public String getPrimaryServicUser() {
        return primaryServicUser;
    }

    public void setPrimaryServicUser(String primaryServicUser) {
        this.primaryServicUser = primaryServicUser;
    }
}
