package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInstanceId", propOrder = {"evidenceNumber", "sourceSystem"})
public class ProductInstanceId {

    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "sourceSystem")
    protected SystemId sourceSystem;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String value) {
        this.evidenceNumber = value;
    }

    public SystemId getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SystemId value) {
        this.sourceSystem = value;
    }
}
