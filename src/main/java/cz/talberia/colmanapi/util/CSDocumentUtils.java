package cz.talberia.colmanapi.util;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for the module's printed documents.
 */
public final class CSDocumentUtils {

    /** Document type of a bill of exchange. */
    public static final String BOE_DOCUMENT_TYPE = "10581";

    private CSDocumentUtils() {
    }

    /**
     * Name of the first contract printed on a document of the template for clients of the
     * category: the "Document" system property "FirstContractName.&lt;template&gt;.&lt;category&gt;",
     * else "FirstContractName.&lt;template&gt;"; null when neither is set.
     */
    public static String getFirstContractName(String clientCategory, String printingTemplateCode) {
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        String name = systemPropertyManager.getPropertyValueAsString("cscollateral", "Document",
                "FirstContractName." + printingTemplateCode + "." + clientCategory);
        if (name == null) {
            name = systemPropertyManager.getPropertyValueAsString("cscollateral", "Document", "FirstContractName." + printingTemplateCode);
        }
        return name;
    }

    /**
     * The agreement number as printed: trimmed, without leading zeros. Null stays null, as does
     * a number printed with no template.
     */
    public static String convertContractAgreementNumber(String agreementNumber, PrintingTemplateDefinition printingTemplateDefinition) {
        if (agreementNumber == null || printingTemplateDefinition == null) {
            return agreementNumber;
        }
        return agreementNumber.trim().replaceAll("^0+(?=.)", "");
    }

    /**
     * Checks the bill of exchange a protocol document refers to: the main collateral must hold
     * exactly one, with a DUID or a CS document number. Returns the univ id of the error, or null
     * when the document may be created. A document without a main collateral is not checked.
     */
    public static String checkRelatedBOEDocument(InternalDocument internalDocument, boolean isTerminationDocument) {
        Collateral collateral = internalDocument == null ? null : internalDocument.getMainCollateral();
        if (collateral == null) {
            return null;
        }
        Set<Document> documents = new HashSet<Document>();
        if (collateral.getMainDocuments() != null) {
            documents.addAll(collateral.getMainDocuments());
        }
        if (collateral.getDocuments() != null) {
            documents.addAll(collateral.getDocuments());
        }
        Document boe = null;
        int count = 0;
        for (Document document : documents) {
            if (BOE_DOCUMENT_TYPE.equals(document.getDocumentType())) {
                boe = document;
                count++;
            }
        }
        if (count == 0) {
            return "cscollateral/EMSG489";
        }
        if (count > 1) {
            return "cscollateral/EMSG487";
        }
        if (boe.getDuid() == null && boe.getCsDocumentNumber() == null) {
            return "cscollateral/EMSG488";
        }
        return null;
    }
}
