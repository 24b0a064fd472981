package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CadastreDocument", propOrder = {"documentType"})
public class CadastreDocument {

    @XmlElement(name = "documentType")
    protected String documentType;

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
    }
}
