package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentTemplate", propOrder = {"documentTemplate"})
public class DocumentTemplate {

    @XmlElement(name = "documentTemplate")
    protected String documentTemplate;

    public String getDocumentTemplate() {
        return documentTemplate;
    }

    public void setDocumentTemplate(String value) {
        this.documentTemplate = value;
    }
}
