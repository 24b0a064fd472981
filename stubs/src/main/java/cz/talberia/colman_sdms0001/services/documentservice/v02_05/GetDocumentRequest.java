package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetDocumentRequest", propOrder = {"document", "metadataOnly"})
public class GetDocumentRequest {

    @XmlElement(name = "document")
    protected DocumentIdOptionalVersion document;
    @XmlElement(name = "metadataOnly")
    protected Boolean metadataOnly;

    public DocumentIdOptionalVersion getDocument() {
        return document;
    }

    public void setDocument(DocumentIdOptionalVersion value) {
        this.document = value;
    }

    public Boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(Boolean value) {
        this.metadataOnly = value;
    }
}
