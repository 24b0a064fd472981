package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestedOrgUnit", propOrder = {"subordinatedOrgUnits", "superordinatedOrgUnit"})
public class RequestedOrgUnit {

    @XmlElement(name = "subordinatedOrgUnits")
    protected SubordinatedOrgUnits subordinatedOrgUnits;
    @XmlElement(name = "superordinatedOrgUnit")
    protected SuperordinatedOrgUnit superordinatedOrgUnit;

    public SubordinatedOrgUnits getSubordinatedOrgUnits() {
        return subordinatedOrgUnits;
    }

    public void setSubordinatedOrgUnits(SubordinatedOrgUnits value) {
        this.subordinatedOrgUnits = value;
    }

    public SuperordinatedOrgUnit getSuperordinatedOrgUnit() {
        return superordinatedOrgUnit;
    }

    public void setSuperordinatedOrgUnit(SuperordinatedOrgUnit value) {
        this.superordinatedOrgUnit = value;
    }
}
