package cz.talberia.colman_scrm0005.services.personalertservice;

import cz.talberia.colman_default.bom.service.Paging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientAlertsRequest", propOrder = {"client", "paging"})
public class GetClientAlertsRequest {

    @XmlElement(name = "client")
    protected CSClientId client;
    @XmlElement(name = "paging")
    protected Paging paging;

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
