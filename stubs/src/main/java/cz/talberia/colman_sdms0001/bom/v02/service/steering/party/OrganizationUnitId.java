package cz.talberia.colman_sdms0001.bom.v02.service.steering.party;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganizationUnitId", propOrder = {"orgUnitId"})
public class OrganizationUnitId {

    @XmlElement(name = "orgUnitId")
    protected String orgUnitId;

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String value) {
        this.orgUnitId = value;
    }
}
