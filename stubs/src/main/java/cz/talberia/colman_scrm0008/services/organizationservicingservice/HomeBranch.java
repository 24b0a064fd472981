package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HomeBranch", propOrder = {"orgUnitId"})
public class HomeBranch {

    @XmlElement(name = "orgUnitId")
    protected String orgUnitId;

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String value) {
        this.orgUnitId = value;
    }
}
