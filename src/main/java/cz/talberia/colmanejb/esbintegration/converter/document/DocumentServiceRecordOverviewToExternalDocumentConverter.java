/*
 * Maps a record-service RecordOverview onto an ExternalDocument, using its duid as both duid and
 * document number. The constructor loads the CBCOL_DocumentType code base of "cscollateral"
 * through CodeListManager into a map from reference name to description, so each instance makes
 * one lookup and then reuses the map. The type is the CDM-mapped record type, or the raw one when
 * there is no mapping. The name is that value's description from the map, or a fallback text, with
 * the creation date appended when present.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordOverview;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DocumentServiceRecordOverviewToExternalDocumentConverter extends AbstractConverter implements
        InterfaceConverter<RecordOverview, ExternalDocument> {

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<String, String> eSpisDocumentNames;

    public DocumentServiceRecordOverviewToExternalDocumentConverter() {
        eSpisDocumentNames = new HashMap<String, String>();
        final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        CodeBase codeBase = codeListManager.getCodeBaseByCode("CBCOL_DocumentType", "cscollateral");
        Set<CodeElement> codeElements = codeBase.getCodeElements();
        for (CodeElement codeElement : codeElements) {
            // A later element with the same reference name overwrites an earlier one.
            eSpisDocumentNames.put(codeElement.getReferenceName(), codeElement.getDescription());
        }
    }


    @Override
    public ExternalDocument convert(RecordOverview overview) {
        ExternalDocument document = new ExternalDocument();
        convert(overview, document);

        return document;
    }

    @Override
    public void convert(RecordOverview overview, ExternalDocument document) {
        document.setDuid(overview.getDuid());
        // The document number is taken from the duid as well, because the record overview supplies
        // no separate number here.
        document.setCsDocumentNumber(overview.getDuid());
        document.setDocumentType(getDocumentType(overview, document));
        document.setDocumentName(getDocumentName(overview, document));
        document.setRecordState(overview.getRecordState());
        document.setRecordPlace(overview.getRecordPlaceState());
    }

    /**
     * Falls back to the raw record type when the CDM mapping returns null.
     */
    private String getDocumentType(RecordOverview overview, ExternalDocument document) {
        String type = super.getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) document, "documentType", overview.getRecordType());
        if (type == null) {
            type = overview.getRecordType();
        }
        return type;
    }

    private String getDocumentName(RecordOverview overview, ExternalDocument document) {
        String name = super.getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) document, "documentType", overview.getRecordType());
        if (name == null) {
            name = overview.getRecordType();
        }
        // The mapped or raw type is replaced by its description, so a type missing from the code
        // base loses its value here.
        name = eSpisDocumentNames.get(name);
        if (name == null) {
            // When no description is found, the text names the raw record type, not the mapped
            // one.
            name = "No description for document type: " + overview.getRecordType();
        }
        if (overview.getCreationDate() != null) {
            // The date is appended in yyyy.MM.dd form using the JVM's default time zone, for
            // example "Loan contract - 2024.03.05" for a record created on 5 March 2024.
            name += " - " + new SimpleDateFormat("yyyy.MM.dd").format(overview.getCreationDate().toGregorianCalendar().getTime());
        }
        return name;
    }
}
