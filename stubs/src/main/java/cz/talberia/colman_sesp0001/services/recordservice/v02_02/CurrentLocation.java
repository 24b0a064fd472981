package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CurrentLocation", propOrder = {"orgUnitId"})
public class CurrentLocation {

    @XmlElement(name = "orgUnitId")
    protected String orgUnitId;

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String value) {
        this.orgUnitId = value;
    }
}
