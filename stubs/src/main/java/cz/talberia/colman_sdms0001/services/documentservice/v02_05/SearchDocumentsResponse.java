package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchDocumentsResponse", propOrder = {"documents", "status"})
public class SearchDocumentsResponse {

    @XmlElement(name = "documents")
    protected DocumentOverviews documents;
    @XmlElement(name = "status")
    protected Status status;

    public DocumentOverviews getDocuments() {
        return documents;
    }

    public void setDocuments(DocumentOverviews value) {
        this.documents = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
