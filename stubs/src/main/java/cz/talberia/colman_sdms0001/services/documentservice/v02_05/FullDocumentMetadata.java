package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullDocumentMetadata", propOrder = {"content", "csDocumentNumber", "documentId", "documentName", "documentOrigin", "documentRepository", "documentState", "documentType", "versionAuthor", "versionCreated"})
public class FullDocumentMetadata {

    @XmlElement(name = "content")
    protected Content content;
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
    @XmlElement(name = "documentState")
    protected String documentState;
    @XmlElement(name = "documentType")
    protected String documentType;
    @XmlElement(name = "versionAuthor")
    protected VersionAuthor versionAuthor;
    @XmlElement(name = "versionCreated")
    protected XMLGregorianCalendar versionCreated;

    public Content getContent() {
        return content;
    }

    public void setContent(Content value) {
        this.content = value;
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

    public String getDocumentState() {
        return documentState;
    }

    public void setDocumentState(String value) {
        this.documentState = value;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
    }

    public VersionAuthor getVersionAuthor() {
        return versionAuthor;
    }

    public void setVersionAuthor(VersionAuthor value) {
        this.versionAuthor = value;
    }

    public XMLGregorianCalendar getVersionCreated() {
        return versionCreated;
    }

    public void setVersionCreated(XMLGregorianCalendar value) {
        this.versionCreated = value;
    }
}
