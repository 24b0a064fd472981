package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnershipCertificateSearch", propOrder = {"requestID"})
public class OwnershipCertificateSearch {

    @XmlElement(name = "requestID")
    protected String requestID;

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String value) {
        this.requestID = value;
    }
}
