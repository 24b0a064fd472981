/*
 * Local EJB contract for the rules that link collateral activation to documents. It reads the
 * activation document settings and finds a collateral's primary documents: all of them, the
 * expired ones or the current ones. It checks whether those documents allow activation,
 * reactivation or release, and it runs a document location check.
 */
package cz.talberia.colmanapi.collateral;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.Pair;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralActivationDocumentSettingsManagerBean}.
 */
@Local
public interface CollateralActivationDocumentSettingsManager {

    List<CollateralActivationDocumentSettings> getCollateralActivationDocumentSettings();

    /**
     * Returns the documents together with a ValidationResult, starting from the result the caller
     * passes in.
     */
    Pair<Set<Document>, ValidationResult> getPrimaryDocumentsForCollateralReActivation(Collateral collateral, ValidationResult validationResult);

    Pair<Set<Document>, ValidationResult> getPrimaryDocumentsForCollateralActivation(Collateral collateral, ValidationResult validationResult);

    boolean isOnlyPrimaryDocumentForActivationSetting(Document primaryDocument, Collateral collateral);

    CollateralActivationDocumentSettings getActivationSettingsForDocument(Document document, Collateral collateral);

    Set<Document> getPrimaryDocuments(Collateral collateral);

    Set<Document> getExpiredPrimaryDocuments(Collateral collateral);

    Set<Document> getActualPrimaryDocuments(Collateral collateral);

    String getCollateralActivationDocumentCreationMethod(Collateral collateral);

    boolean areDocumentsFineForStartReleaseOfCollateralWorkflow(Collateral collateral);

    /**
     * Start takes the collateral, while finish takes only the context, so finish can identify the
     * check only through the context or stored state.
     */
    void startCollateralDocumentLocationCheck(Collateral collateral, MethodExecutionContext ctx);

    void finishCollateralDocumentLocationCheck(MethodExecutionContext ctx);
}
