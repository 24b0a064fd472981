package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateDocument", propOrder = {"categories", "clients", "content", "createdIn", "csDocumentNumber", "documentId", "documentName", "documentOrigin", "documentRepository", "documentType", "receivedDate", "versionAuthor"})
public class UpdateDocument {

    @XmlElement(name = "categories")
    protected Categories categories;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "content")
    protected DocumentContent content;
    @XmlElement(name = "createdIn")
    protected AppSystem createdIn;
    @XmlElement(name = "csDocumentNumber")
    protected String csDocumentNumber;
    @XmlElement(name = "documentId")
    protected String documentId;
    @XmlElement(name = "documentName")
    protected String documentName;
    @XmlElement(name = "documentOrigin")
    protected String documentOrigin;
    @XmlElement(name = "documentRepository")
    protected String documentRepository;
    @XmlElement(name = "documentType")
    protected String documentType;
    @XmlElement(name = "receivedDate")
    protected XMLGregorianCalendar receivedDate;
    @XmlElement(name = "versionAuthor")
    protected User versionAuthor;

    public Categories getCategories() {
        return categories;
    }

    public void setCategories(Categories value) {
        this.categories = value;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
    }

    public DocumentContent getContent() {
        return content;
    }

    public void setContent(DocumentContent value) {
        this.content = value;
    }

    public AppSystem getCreatedIn() {
        return createdIn;
    }

    public void setCreatedIn(AppSystem value) {
        this.createdIn = value;
    }

    public String getCsDocumentNumber() {
        return csDocumentNumber;
    }

    public void setCsDocumentNumber(String value) {
        this.csDocumentNumber = value;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String value) {
        this.documentId = value;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String value) {
        this.documentName = value;
    }

    public String getDocumentOrigin() {
        return documentOrigin;
    }

    public void setDocumentOrigin(String value) {
        this.documentOrigin = value;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String value) {
        this.documentRepository = value;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
    }

    public XMLGregorianCalendar getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(XMLGregorianCalendar value) {
        this.receivedDate = value;
    }

    public User getVersionAuthor() {
        return versionAuthor;
    }

    public void setVersionAuthor(User value) {
        this.versionAuthor = value;
    }
}
