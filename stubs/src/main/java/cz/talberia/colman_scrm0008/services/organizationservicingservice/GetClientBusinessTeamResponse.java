package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientBusinessTeamResponse", propOrder = {"positions", "status"})
public class GetClientBusinessTeamResponse {

    @XmlElement(name = "positions")
    protected Positions positions;
    @XmlElement(name = "status")
    protected Status status;

    public Positions getPositions() {
        return positions;
    }

    public void setPositions(Positions value) {
        this.positions = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
