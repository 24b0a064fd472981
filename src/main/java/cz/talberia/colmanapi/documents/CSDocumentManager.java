/*
 * Local EJB contract covering the document life cycle: choosing document types for a user,
 * creating internal, agreement and external documents, filling printing data and templates,
 * saving, generating, uploading, finalizing and deleting. Create, update, metadata, content and
 * editAgain calls return DocumentServiceData, while lookups fetch collaterals, signatures,
 * containers, insurance links and owners by document or by Long id. Many operations take a
 * MethodExecutionContext, which callers hand through from the running business method. The generic
 * save returns the same Document subtype it is given, so callers keep the concrete type without a
 * cast.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.DocumentServiceData;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingAttributeDescriptor;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.user.ColmanUser;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CSDocumentManagerBean}.
 */
@Local
public interface CSDocumentManager {

    List<Document> getDocumentTypes(Document document, User webdpUser, MethodExecutionContext executionContext);

    /**
     * Same as the overload above, with an added documentOperation code alongside the user and
     * context.
     */
    List<Document> getDocumentTypes(Document document, User webdpUser, String documentOperation, MethodExecutionContext executionContext);

    PrnSecuredLoansContainer getPrnSecuredLoansContainerByRole(PartnerLoanRole role);

    List<PartnerLoanRole> getPartnerLoanRolesForContainer(PrnSecuredLoansContainer container);

    Document fetchDocumentOwnerInDms(Document document);

    Document getDocumentWithProperties(Document document, User webdpUser, MethodExecutionContext executionContext);

    Document getDocumentWithPropertiesAndSave(Document document, User webdpUser, MethodExecutionContext executionContext);

    String getPrintingTemplateCode(Document document, User webdpUser, MethodExecutionContext executionContext);

    /**
     * Returns a Document typed only as the base class, unlike the generic save, so callers needing
     * a subtype must cast.
     */
    Document saveBusiness(Document entity, MethodExecutionContext executionContext);

    <T extends Document> T save(T document, MethodExecutionContext executionContext);

    void delete(Document document, MethodExecutionContext executionContext);

    void internalDocumentGenerate(InternalDocument entity);

    InternalDocument generateDocument(InternalDocument document, MethodExecutionContext executionContext);

    /**
     * The three-argument form adds an exceptionHandling flag to the uploadFromUI flag; the
     * two-argument form below leaves that choice to the implementation.
     */
    Document uploadDocumentWithSave(Document document, boolean uploadFromUI, boolean exceptionHandling);

    Document uploadDocumentWithSave(Document document, boolean uploadFromUI);

    DocumentServiceData createDocument(Document document);

    DocumentServiceData updateDocumentServiceData(Document document);

    DocumentServiceData updateDocumentMetadata(Document document);

    DocumentServiceData getDocumentContent(Document document);

    /**
     * Hands back a ValidationException as its return value instead of declaring it. The full name
     * selects the webdp model class, which differs from the api exception package's class.
     */
    hu.appello.webdp.model.validation.ValidationException updateDocument(Document document, Collateral collateral, MethodExecutionContext ctx);

    /**
     * The silentErrors flag is passed by the caller alongside the document; the method returns
     * nothing.
     */
    void updateCorporateDocumentFromEspis(Document document, boolean silentErrors);

    void updateColmanDocumentMetadata(Document document);

    List<PrintingAttributeDescriptor> getPrintingAttributeDescriptors(String printingTemplateDefinitionId);

    Iterable<Collateral> getCollaterals(Document document);

    void setPrintingTemplateDefinition(Document document);

    Document setPrintingTemplateDefinitionWithoutSave(Document document);

    /**
     * Looks up an InternalDocument by its Long id; findInternalDocument below has the same
     * signature under another name.
     */
    InternalDocument findDocumentWithSignatures(Long id);

    void calculateDocumentNumber(Document document);

    void finalizeDocument(Document document);

    void finalizeGeneralAgreementDocument(Document document);

    DocumentServiceData editAgain(Document document);

    void refreshPrnRealEstatePledgeContainer(InternalDocument entity);

    void refreshPrnFutureOwnerContainer(InternalDocument entity);

    List<CoOwner> getPrnCoOwners(InternalDocument entity);

    Partner getDocumentOwner(Document document);

    void loadSignatureSections(InternalDocument entity);

    InternalDocument findInternalDocument(Long id);

    Collateral fetchMainCollateral(Long documentId);

    Set<Collateral> fetchCollaterals(Long documentId);

    List<AbstractCollateralContainer> getCollateralLevelComponents(Document document);

    /**
     * Overload working from a collateral and a printing template code instead of from a document.
     */
    List<AbstractCollateralContainer> getCollateralLevelComponents(Collateral collateral, String templateCode);

    /**
     * Takes the new main collateral as a Long id, not an entity, plus a forceCopyContainers flag.
     */
    void changeMainCollateral(Document document, Long newMainCollateralId, boolean forceCopyContainers);

    /**
     * Derives a String from a given prefix and the main collateral; the input prefix is passed in,
     * not read from a document.
     */
    String calculatePrnPrintoutNumberPrefix(String prnPrintoutNumberPrefix, Collateral mainCollateral);

    void removePrnSignatures(InternalDocument document, MethodExecutionContext ctx);

    Set<Insurance> fetchPrnInsuranceLinks(Long documentId);

    /**
     * Builds an ExternalDocument for one partner and a set of collaterals from raw PDF bytes.
     */
    ExternalDocument createDocumentForW1(Partner partner, Set<Collateral> collaterals, byte[] pdfContent);

    PrnFutureOwnerContainer createPrnFutureOwnerContainer();

    InternalDocument createInternalDocument(Document documentType, Partner partner, Collateral collateral, String language);

    /**
     * Adds an isTerminationDocument flag to the four-argument overload above.
     */
    InternalDocument createInternalDocument(Document documentType, Partner partner, Collateral collateral, String language, boolean isTerminationDocument);

    AgreementDocument createAgreementDocument(Document documentType, Partner partner, String language);

    void saveDocumentBorrow(Document document, MethodExecutionContext ctx);

    /**
     * Each collateral key maps to the set of documents borrowed under it; addressee is the
     * ColmanUser receiving them.
     */
    void borrowDocuments(Map<Collateral, Set<Document>> borrowed, ColmanUser addressee);

    Set<Document> getAllowedBOEDocumentsForProtocolDocument(InternalDocument internalDocument);

    /**
     * Finds a document by its DUID string rather than by database id.
     */
    Document getDocument(String duid);
}
