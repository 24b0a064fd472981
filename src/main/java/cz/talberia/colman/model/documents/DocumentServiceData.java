/*
 * Carries a document's content bytes and descriptive strings, filled one value at a time through
 * setters. It has no @Entity annotation, so JPA does not map this class even though it extends
 * CSDynamicBaseEntity. Getters exist only for the content, the identifier and the repository.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;

/** Content and metadata of a document as the document services return it (not persisted). */
public class DocumentServiceData extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept and handed back by reference, not copied, so a caller that changes it
     * after setBinaryContent or getBinaryContent changes this object's content. It stays null
     * until set.
     */
    private byte[] binaryContent;

    private String csDocumentNumber;

    private String documentId;

    private String documentName;

    private String documentRepository;

    private String documentType;

    private String filename;

    private String mimeType;

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(byte[] binaryContent) {
        this.binaryContent = binaryContent;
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

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String documentRepository) {
        this.documentRepository = documentRepository;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
