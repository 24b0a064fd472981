package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AppSystem", propOrder = {"backendSystem"})
public class AppSystem {

    @XmlElement(name = "backendSystem")
    protected String backendSystem;

    public String getBackendSystem() {
        return backendSystem;
    }

    public void setBackendSystem(String value) {
        this.backendSystem = value;
    }
}
