/*
 * Local EJB contract for finding external documents to index. Each method takes a
 * SearchDocumentsRequest and returns a list of ExternalDocument. The five variants split
 * retail/MSE from corporate and COLOS from ESPIS. All but the ESPIS one also take a
 * MethodExecutionContext.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.documents.ExternalDocument;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code CSDocumentIndexingManagerBean}.
 */
@Local
public interface CSDocumentIndexingManager {

    List<ExternalDocument> searchRetailMSEDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext ctx);

    List<ExternalDocument> searchCorporateDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext ctx);

    List<ExternalDocument> searchDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext executionContext);

    List<ExternalDocument> searchDocumentsForIndexingInCOLOS(SearchDocumentsRequest request, MethodExecutionContext executionContext);

    List<ExternalDocument> searchDocumentsForIndexingInESPIS(SearchDocumentsRequest request);
}
