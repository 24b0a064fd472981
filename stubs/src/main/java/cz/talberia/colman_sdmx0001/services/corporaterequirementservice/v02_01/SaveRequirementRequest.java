package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaveRequirementRequest", propOrder = {"requirement"})
public class SaveRequirementRequest {

    @XmlElement(name = "requirement")
    protected CorporateRequirement requirement;

    public CorporateRequirement getRequirement() {
        return requirement;
    }

    public void setRequirement(CorporateRequirement value) {
        this.requirement = value;
    }
}
