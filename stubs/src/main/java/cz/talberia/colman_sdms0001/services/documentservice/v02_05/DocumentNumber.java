package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentNumber", propOrder = {"csDocumentNumber"})
public class DocumentNumber {

    @XmlElement(name = "csDocumentNumber")
    protected String csDocumentNumber;

    public String getCsDocumentNumber() {
        return csDocumentNumber;
    }

    public void setCsDocumentNumber(String value) {
        this.csDocumentNumber = value;
    }
}
