/*
 * Maps document metadata from the document service onto the Document model. The one-argument
 * convert creates an empty Document and fills it through the two-argument convert, so both entry
 * points share one mapping. The document type is translated through the CDM code table map, the
 * other fields are copied, and the creating user is taken from the version author. The three
 * nested subclasses add no behaviour; each only carries an annotation naming a different document
 * destination class.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.FullDocumentMetadata;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

@ModelConverter(sourceClass = FullDocumentMetadata.class, destinationClass = Document.class)
public class CDSDocumentMetadataToDocumentConverter extends AbstractConverter implements InterfaceConverter<FullDocumentMetadata, Document> {

    @Override
    public Document convert(FullDocumentMetadata fullDocumentMetadata) {
        Document document = new Document();
        convert(fullDocumentMetadata, document);
        return document;
    }

    @Override
    public void convert(FullDocumentMetadata metadata, Document document) {

        document.setCsDocumentNumber(metadata.getCsDocumentNumber());
        // A null document type stays null; otherwise the value is looked up in the CDM mapping
        // under "CBCOL_DocumentType" before being stored.
        document.setDocumentType(metadata.getDocumentType() != null ? getMappedCodeValue(CodeTableMapSystem.CDM, "CBCOL_DocumentType", metadata.getDocumentType()) : null);
        document.setCdmDocumentOrigin(metadata.getDocumentOrigin());
        document.setDocumentName(metadata.getDocumentName());
        // getVersionAuthor() is dereferenced without a null check, so the metadata must always
        // carry a version author.
        document.setCreateUser(metadata.getVersionAuthor().getUsername());
        document.setCsDocumentNumber(metadata.getCsDocumentNumber());
        document.setDocumentName(metadata.getDocumentName());

    }

    @ModelConverter(sourceClass = FullDocumentMetadata.class, destinationClass = InternalDocument.class)
    public static class CDSDocumentMetadataToInternalDocumentConverter extends CDSDocumentMetadataToDocumentConverter {
    }

    @ModelConverter(sourceClass = FullDocumentMetadata.class, destinationClass = ExternalDocument.class)
    public static class CDSDocumentMetadataToExternalDocumentConverter extends CDSDocumentMetadataToDocumentConverter {
    }

    @ModelConverter(sourceClass = FullDocumentMetadata.class, destinationClass = PropertyCertificateDocument.class)
    public static class CDSDocumentMetadataToPropertyCertificateDocumentConverter extends CDSDocumentMetadataToDocumentConverter {
    }
}
