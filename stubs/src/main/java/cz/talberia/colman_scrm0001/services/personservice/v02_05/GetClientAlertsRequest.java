package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Paging;
import cz.talberia.colman_scrm0001.bom.v02.service.steering.party.CSClientId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientAlertsRequest", propOrder = {"alert", "client", "paging"})
public class GetClientAlertsRequest {

    @XmlElement(name = "alert")
    protected AlertCriteria alert;
    @XmlElement(name = "client")
    protected CSClientId client;
    @XmlElement(name = "paging")
    protected Paging paging;

    public AlertCriteria getAlert() {
        return alert;
    }

    public void setAlert(AlertCriteria value) {
        this.alert = value;
    }

    public CSClientId getClient() {
        return client;
    }

    public void setClient(CSClientId value) {
        this.client = value;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging value) {
        this.paging = value;
    }
}
