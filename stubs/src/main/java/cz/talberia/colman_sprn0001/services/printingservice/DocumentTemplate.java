package cz.talberia.colman_sprn0001.services.printingservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentTemplate", propOrder = {"documentTemplate", "documentTemplateLabel"})
public class DocumentTemplate {

    @XmlElement(name = "documentTemplate")
    protected String documentTemplate;
    @XmlElement(name = "documentTemplateLabel")
    protected String documentTemplateLabel;

    public String getDocumentTemplate() {
        return documentTemplate;
    }

    public void setDocumentTemplate(String value) {
        this.documentTemplate = value;
    }

    public String getDocumentTemplateLabel() {
        return documentTemplateLabel;
    }

    public void setDocumentTemplateLabel(String value) {
        this.documentTemplateLabel = value;
    }
}
