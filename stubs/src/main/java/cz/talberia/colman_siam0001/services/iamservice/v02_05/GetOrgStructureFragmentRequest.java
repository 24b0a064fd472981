package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import cz.talberia.colman_siam0001.bom.v02.service.steering.party.OrganizationUnitId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetOrgStructureFragmentRequest", propOrder = {"orgUnit"})
public class GetOrgStructureFragmentRequest {

    @XmlElement(name = "orgUnit")
    protected OrganizationUnitId orgUnit;

    public OrganizationUnitId getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(OrganizationUnitId value) {
        this.orgUnit = value;
    }
}
