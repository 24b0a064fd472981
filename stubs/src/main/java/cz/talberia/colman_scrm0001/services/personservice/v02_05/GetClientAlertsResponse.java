package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_default.bom.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientAlertsResponse", propOrder = {"alerts", "status"})
public class GetClientAlertsResponse {

    @XmlElement(name = "alerts")
    protected ClientAlerts alerts;
    @XmlElement(name = "status")
    protected Status status;

    public ClientAlerts getAlerts() {
        return alerts;
    }

    public void setAlerts(ClientAlerts value) {
        this.alerts = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
