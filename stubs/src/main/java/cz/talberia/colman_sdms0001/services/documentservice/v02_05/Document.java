package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document", propOrder = {"createdIn", "documentId", "documentRepository", "documentContent"})
public class Document {

    @XmlElement(name = "createdIn")
    protected AppSystem createdIn;
    @XmlElement(name = "documentId")
    protected String documentId;
    @XmlElement(name = "documentRepository")
    protected String documentRepository;
    @XmlElement(name = "documentContent")
    protected DocumentContent documentContent;

    public AppSystem getCreatedIn() {
        return createdIn;
    }

    public void setCreatedIn(AppSystem value) {
        this.createdIn = value;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String value) {
        this.documentId = value;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String value) {
        this.documentRepository = value;
    }

    public DocumentContent getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(DocumentContent value) {
        this.documentContent = value;
    }
}
