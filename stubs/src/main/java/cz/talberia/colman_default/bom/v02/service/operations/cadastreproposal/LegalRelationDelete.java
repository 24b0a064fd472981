package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegalRelationDelete", propOrder = {"description", "filingProcedureNumber", "legalRelationType", "realEstateDetailsWithShare"})
public class LegalRelationDelete {

    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "filingProcedureNumber")
    protected String filingProcedureNumber;
    @XmlElement(name = "legalRelationType")
    protected String legalRelationType;
    @XmlElement(name = "realEstateDetailsWithShare")
    protected RealEstateDetailsWithShare realEstateDetailsWithShare;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getFilingProcedureNumber() {
        return filingProcedureNumber;
    }

    public void setFilingProcedureNumber(String value) {
        this.filingProcedureNumber = value;
    }

    public String getLegalRelationType() {
        return legalRelationType;
    }

    public void setLegalRelationType(String value) {
        this.legalRelationType = value;
    }

    public RealEstateDetailsWithShare getRealEstateDetailsWithShare() {
        return realEstateDetailsWithShare;
    }

    public void setRealEstateDetailsWithShare(RealEstateDetailsWithShare value) {
        this.realEstateDetailsWithShare = value;
    }
}
