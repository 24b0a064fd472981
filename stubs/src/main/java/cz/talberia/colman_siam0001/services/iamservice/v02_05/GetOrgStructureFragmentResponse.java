package cz.talberia.colman_siam0001.services.iamservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetOrgStructureFragmentResponse", propOrder = {"ordUnit", "status"})
public class GetOrgStructureFragmentResponse {

    @XmlElement(name = "ordUnit")
    protected RequestedOrgUnit ordUnit;
    @XmlElement(name = "status")
    protected Status status;

    public RequestedOrgUnit getOrdUnit() {
        return ordUnit;
    }

    public void setOrdUnit(RequestedOrgUnit value) {
        this.ordUnit = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
