package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetDocumentResponse", propOrder = {"document", "status"})
public class GetDocumentResponse {

    @XmlElement(name = "document")
    protected FullDocumentMetadata document;
    @XmlElement(name = "status")
    protected Status status;

    public FullDocumentMetadata getDocument() {
        return document;
    }

    public void setDocument(FullDocumentMetadata value) {
        this.document = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
