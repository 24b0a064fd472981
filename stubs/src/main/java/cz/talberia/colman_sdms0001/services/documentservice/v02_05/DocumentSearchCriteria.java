package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentSearchCriteria", propOrder = {"agreements", "applications", "clients", "documentNumbers", "documentRepository", "documentTypes"})
public class DocumentSearchCriteria {

    @XmlElement(name = "agreements")
    protected Agreements agreements;
    @XmlElement(name = "applications")
    protected Applications applications;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "documentNumbers")
    protected DocumentNumbers documentNumbers;
    @XmlElement(name = "documentRepository")
    protected String documentRepository;
    @XmlElement(name = "documentTypes")
    protected DocumentTypes documentTypes;

    public Agreements getAgreements() {
        return agreements;
    }

    public void setAgreements(Agreements value) {
        this.agreements = value;
    }

    public Applications getApplications() {
        return applications;
    }

    public void setApplications(Applications value) {
        this.applications = value;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
    }

    public DocumentNumbers getDocumentNumbers() {
        return documentNumbers;
    }

    public void setDocumentNumbers(DocumentNumbers value) {
        this.documentNumbers = value;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String value) {
        this.documentRepository = value;
    }

    public DocumentTypes getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(DocumentTypes value) {
        this.documentTypes = value;
    }
}
