package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;

public class DocumentServiceData extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String binaryContent;

    private String csDocumentNumber;

    private String documentId;

    private String documentName;

    private String documentRepository;

    private String documentType;

    private String filename;

    private String mimeType;

    public String getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(String binaryContent) {
        this.binaryContent = binaryContent;
    }

    public String getCsDocumentNumber() {
        return csDocumentNumber;
    }

    public void setCsDocumentNumber(String csDocumentNumber) {
        this.csDocumentNumber = csDocumentNumber;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String documentRepository) {
        this.documentRepository = documentRepository;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
