package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAssetPartnerRole", propOrder = {"clientRating", "cluid", "collateralAssetPartnerRoleOrganization", "collateralAssetPartnerRolePerson", "collateralPartyRoleType", "partyDescription", "sjmPartnerCluid"})
public class CollateralAssetPartnerRole {

    @XmlElement(name = "clientRating")
    protected ClientRating clientRating;
    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "collateralAssetPartnerRoleOrganization")
    protected CollateralAssetPartnerRoleOrganization collateralAssetPartnerRoleOrganization;
    @XmlElement(name = "collateralAssetPartnerRolePerson")
    protected CollateralAssetPartnerRolePerson collateralAssetPartnerRolePerson;
    @XmlElement(name = "collateralPartyRoleType")
    protected String collateralPartyRoleType;
    @XmlElement(name = "partyDescription")
    protected String partyDescription;
    @XmlElement(name = "sjmPartnerCluid")
    protected String sjmPartnerCluid;

    public ClientRating getClientRating() {
        return clientRating;
    }

    public void setClientRating(ClientRating value) {
        this.clientRating = value;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public CollateralAssetPartnerRoleOrganization getCollateralAssetPartnerRoleOrganization() {
        return collateralAssetPartnerRoleOrganization;
    }

    public void setCollateralAssetPartnerRoleOrganization(CollateralAssetPartnerRoleOrganization value) {
        this.collateralAssetPartnerRoleOrganization = value;
    }

    public CollateralAssetPartnerRolePerson getCollateralAssetPartnerRolePerson() {
        return collateralAssetPartnerRolePerson;
    }

    public void setCollateralAssetPartnerRolePerson(CollateralAssetPartnerRolePerson value) {
        this.collateralAssetPartnerRolePerson = value;
    }

    public String getCollateralPartyRoleType() {
        return collateralPartyRoleType;
    }

    public void setCollateralPartyRoleType(String value) {
        this.collateralPartyRoleType = value;
    }

    public String getPartyDescription() {
        return partyDescription;
    }

    public void setPartyDescription(String value) {
        this.partyDescription = value;
    }

    public String getSjmPartnerCluid() {
        return sjmPartnerCluid;
    }

    public void setSjmPartnerCluid(String value) {
        this.sjmPartnerCluid = value;
    }
}
