package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BeProduct", propOrder = {"backendProductId"})
public class BeProduct {

    @XmlElement(name = "backendProductId")
    protected String backendProductId;

    public String getBackendProductId() {
        return backendProductId;
    }

    public void setBackendProductId(String value) {
        this.backendProductId = value;
    }
}
