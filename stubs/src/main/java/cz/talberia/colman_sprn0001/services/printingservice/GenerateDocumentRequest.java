package cz.talberia.colman_sprn0001.services.printingservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenerateDocumentRequest", propOrder = {"documentData", "documentHeader", "documentTemplate", "generatedMimeType"})
public class GenerateDocumentRequest {

    @XmlElement(name = "documentData")
    protected DocumentData documentData;
    @XmlElement(name = "documentHeader")
    protected DocumentHeaderAny documentHeader;
    @XmlElement(name = "documentTemplate")
    protected DocumentTemplate documentTemplate;
    @XmlElement(name = "generatedMimeType")
    protected String generatedMimeType;

    public DocumentData getDocumentData() {
        return documentData;
    }

    public void setDocumentData(DocumentData value) {
        this.documentData = value;
    }

    public DocumentHeaderAny getDocumentHeader() {
        return documentHeader;
    }

    public void setDocumentHeader(DocumentHeaderAny value) {
        this.documentHeader = value;
    }

    public DocumentTemplate getDocumentTemplate() {
        return documentTemplate;
    }

    public void setDocumentTemplate(DocumentTemplate value) {
        this.documentTemplate = value;
    }

    public String getGeneratedMimeType() {
        return generatedMimeType;
    }

    public void setGeneratedMimeType(String value) {
        this.generatedMimeType = value;
    }
}
