package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteDocumentRequest", propOrder = {"document"})
public class DeleteDocumentRequest {

    @XmlElement(name = "document")
    protected DocumentIdOptionalVersion document;

    public DocumentIdOptionalVersion getDocument() {
        return document;
    }

    public void setDocument(DocumentIdOptionalVersion value) {
        this.document = value;
    }
}
