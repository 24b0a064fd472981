package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseClient", propOrder = {"clientCoverage", "clientId"})
public class ResponseClient {

    @XmlElement(name = "clientCoverage")
    protected BigDecimal clientCoverage;
    @XmlElement(name = "clientId")
    protected ClientId clientId;

    public BigDecimal getClientCoverage() {
        return clientCoverage;
    }

    public void setClientCoverage(BigDecimal value) {
        this.clientCoverage = value;
    }

    public ClientId getClientId() {
        return clientId;
    }

    public void setClientId(ClientId value) {
        this.clientId = value;
    }
}
