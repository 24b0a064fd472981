package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypedLegalRelation", propOrder = {"additionalDescription", "authorizedParties", "burdenedRealEstates", "legalRelationType"})
public class TypedLegalRelation {

    @XmlElement(name = "additionalDescription")
    protected String additionalDescription;
    @XmlElement(name = "authorizedParties")
    protected PartyDetails authorizedParties;
    @XmlElement(name = "burdenedRealEstates")
    protected RealEstateDetailsWithShare burdenedRealEstates;
    @XmlElement(name = "legalRelationType")
    protected String legalRelationType;

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public void setAdditionalDescription(String value) {
        this.additionalDescription = value;
    }

    public PartyDetails getAuthorizedParties() {
        return authorizedParties;
    }

    public void setAuthorizedParties(PartyDetails value) {
        this.authorizedParties = value;
    }

    public RealEstateDetailsWithShare getBurdenedRealEstates() {
        return burdenedRealEstates;
    }

    public void setBurdenedRealEstates(RealEstateDetailsWithShare value) {
        this.burdenedRealEstates = value;
    }

    public String getLegalRelationType() {
        return legalRelationType;
    }

    public void setLegalRelationType(String value) {
        this.legalRelationType = value;
    }
}
