/*
 * Local EJB contract for ELNNV records and their print data. It covers saving an ELNNV and its
 * participants, and fetching an ELNNV, its pledge containers, signatures, participants, deeds,
 * attachments, secured loan containers and pledgers by Long id. It also derives default numbers
 * and names, collects cadastre territory, site and district codes, validates participants and
 * builds groups of real estate pledgers. Several fetch methods take the same id and return the
 * same type, differing by a name suffix for what else they load, so callers choose by name. Most
 * write operations take a MethodExecutionContext or a preventPersisting flag.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.documents.Attachment;
import cz.talberia.colman.model.documents.Deed;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoansContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code ELNNVManagerBean}.
 */
@Local
public interface ELNNVManager {

    /**
     * Shares saveEntity's parameters and void result; the two differ by the transaction the name
     * points to.
     */
    void saveEntityInNewTransaction(ELNNV elnnv, MethodExecutionContext executionContext);

    void saveEntity(ELNNV elnnv, MethodExecutionContext executionContext);

    /**
     * Saves one participant together with the ELNNV it belongs to, under the given execution
     * context.
     */
    void saveParticipant(ELNNV elnnv, ELNNVParticipant participant, MethodExecutionContext executionContext);

    ELNNV fetchEntity(Long elnnvId);

    Set<Collateral> fetchCollaterals(Long elnnvId);

    Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainers(Long elnnvId);

    Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainersWithLinks(Long elnnvId);

    /**
     * Returns raw Object[] rows for an ELNNV id, so callers must know each column's position and
     * type to read them.
     */
    List<Object[]> getREAIAndPropertyCertificateAssigments(Long elnnvId);

    /**
     * Cadastre territory strings for one pledge container id; the next method does the same for a
     * pledger id.
     */
    List<String> getCadastreTerritoriesForContainer(Long containerId);

    List<String> getCadastreTerritoriesForPledger(Long pledgerId);

    Set<PrnRealEstatePledgeContainer> fetchPrnRealEstatePledgeContainersWithLinksForInternalDocument(Long docId);

    Set<PrnSignature> fetchPrnSignatures(Long docId);

    PrnSignature fetchPrnSignature(Long signatureId);

    Partner fetchPrnSignaturePartner(Long signatureId);

    PrnRealEstatePledgeContainer fetchPrnRealEstatePledgeContainer(Long containerId);

    Collateral fetchMainCollateral(Long documentId);

    ELNNV fetchWithInternalDocument(Long elnnvId);

    PrintingTemplateDefinition fetchPrintingTemplateDefinition(Long documentId);

    Set<ELNNVParticipant> fetchElnnvParticipants(Long elnnvId);

    ELNNVParticipant fetchElnnvParticipant(Long elnnvParticipantId);

    ELNNVParticipant fetchElnnvParticipantWithPartnerOnly(Long elnnvParticipantId);

    Set<Deed> fetchDeeds(Long elnnvId);

    Set<Attachment> fetchAttachment(Long elnnvId);

    PrnSecuredLoansContainer fetchPrnSecuredLoansContainer(Long containerId);

    Set<PrnSecuredLoanItem> fetchPrnSecuredLoansContainerItems(Long containerId);

    Set<PrnSecuredLoanSum> fetchPrnSecuredLoansContainerSums(Long containerId);

    /**
     * First of five pledger fetches by the same Long id, all returning RealEstatePledger and
     * differing by name suffix.
     */
    RealEstatePledger fetchPledger(Long pledgerId);

    RealEstatePledger fetchPledgerWithContainerOnly(Long pledgerId);

    RealEstatePledger fetchPledgerWithREAIAndPartner(Long pledgerId);

    RealEstatePledger fetchPledgerOnlyWithREAI(Long pledgerId);

    RealEstatePledger fetchPledgerOnlyWithREAIandPC(Long pledgerId);

    /**
     * Void operation on the whole ELNNV, with no execution context, so any change is made on the
     * passed entity or left to a later save.
     */
    void setApplicantsOnParticipants(ELNNV elnnv);

    Deed getMainDeed(ELNNV elnnv);

    void createAndAddParticipants(ELNNV elnnv);

    String getDefaultFullAgreementNumber(ELNNV elnnv);

    String getDefaultEvidenceNumber(ELNNV elnnv);

    String getDefaultDocumentNameBase(ELNNV elnnv);

    /**
     * The three recalculate methods and generateFileMimeTypeRuleForInternalDocument each take a
     * preventPersisting flag chosen by the caller.
     */
    void recalculateELNNVFilename(ELNNV elnnv, boolean preventPersisting);

    void recalculateELNNVFileNumber(ELNNV elnnv, boolean preventPersisting);

    /**
     * Unlike its siblings, also takes the loan contract number to build the deed name from.
     */
    void recalculateMainDeedName(ELNNV elnnv, String loanContractNumber, boolean preventPersisting);

    void generateFileMimeTypeRuleForInternalDocument(ELNNV elnnv, boolean preventPersisting);

    BasicLoan getFirstLoan(ELNNV elnnv);

    <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id);

    /**
     * Plain boolean test on an ELNNV; fetchActualSubmission below returns the submission itself by
     * id.
     */
    boolean hasApprovedSubmission(ELNNV elnnv);

    Submission fetchActualSubmission(Long elnnvId);

    /**
     * These methods take and return sets of strings, so each result can feed the next. Territories
     * from here go into getAllCadastreSiteCodes, its sites into getAllCadastreDistrictCodes, and
     * districts into getAllCadastreSiteCodesOfDistricts.
     */
    Set<String> getAllCadastreTerritoriesOfReais(ELNNV elnnv);

    Set<String> getAllCadastreSiteCodes(Set<String> cadastreTerritories);

    Set<String> getAllCadastreDistrictCodes(Set<String> cadastreSites);

    Set<String> getAllCadastreSiteCodesOfDistricts(Set<String> cadastreDistricts);

    /**
     * Single-value form: one site code in, one district code out.
     */
    String getCadastreDistrictCode(String cadastreSiteCode);

    /**
     * Void form; validateParticipants2 below returns a String result instead.
     */
    void validateParticipants(ELNNV elnnv);

    String validateParticipants2(ELNNV elnnv);

    List<ELNNV> getAllELNNV(Collateral collateral);

    /**
     * Works on an internal document, its existing container set and a newly made container
     * together.
     */
    void mergeSamePledgers(InternalDocument internalDocument, Set<PrnRealEstatePledgeContainer> prnRealEstatePledgeContainers, PrnRealEstatePledgeContainer newContainer);

    boolean calculateNewCivilCodeValueFromMainCollateral(Document document);

    /**
     * The map type matches what getRealEstatePledgers returns: each string key pairs a set of
     * pledgers with a set of dates. That result can therefore be passed straight in, for an ELNNV
     * here or an internal document in the next overload.
     */
    Set<PrnRealEstatePledgeContainer> updateRealEstatePledgeContainers(ELNNV elnnv, Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups);

    Set<PrnRealEstatePledgeContainer> updateRealEstatePledgeContainers(InternalDocument internalDocument, Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> pledgerGroups);

    /**
     * Takes both an ELNNV and an internal document, an existing container, a BigDecimal sequence
     * value and a calculateCivilCode flag.
     */
    PrnRealEstatePledgeContainer createNewPrnRealEstatePledgeContainer(ELNNV elnnv, InternalDocument internalDocument, PrnRealEstatePledgeContainer container, BigDecimal seq, boolean calculateCivilCode);

    Set<String> collectInconsistentNewCivilCodeFileNumbers(InternalDocument internalDocument);

    /**
     * Three overloads: by ELNNV or internal document with a collateral and an
     * includeOtherAgreements flag, or by ELNNV with one pledge registry entry number and cadastre
     * territory.
     */
    Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(ELNNV elnnv, Collateral collateral, boolean includeOtherAgreements);

    Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(InternalDocument internalDocument, Collateral collateral, boolean includeOtherAgreements);

    Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getRealEstatePledgers(ELNNV elnnv, String pledgeRegistryEntryNumber, String cadastreTerritory);

    boolean hasDuplicateREAIInContainers(ELNNV elnnv);

    ELNNV preselectCadastreValues(ELNNV elnnv);

    List<String> getAllCadastreTerritories(ELNNV elnnv);

    boolean isOnlyOneCadastreTerritoryPerPledgeContainer(ELNNV elnnv);

    /**
     * Takes the territory list that getAllCadastreTerritories returns, alongside the ELNNV it
     * belongs to.
     */
    void updateCadastreDistrictWarning(ELNNV elnnv, List<String> cadastreTerritories);

    boolean hasDifferentCadastreDistrict(List<String> cadastreTerritories);

    /**
     * Returns a String rather than a boolean for the common lots check.
     */
    String areCommonLotsValid(ELNNV elnnv);

    void setBaseFields(BusinessEntityHolder entity);

    ELNNVParticipant fetchElnnvParticipantPermanentPostalAddress(Long elnnvParticipantId);

    /**
     * isAutomaticErasureOfItems is a boxed Boolean, so null can be passed; the overload below adds
     * a printing template code filter.
     */
    Set<ELNNV> getELNNVBySubmission(String cfr_nnv, Boolean isAutomaticErasureOfItems);

    Set<ELNNV> getELNNVBySubmission(String cfr_nnv, Boolean isAutomaticErasureOfItems, String printingTemplateCode);

    Set<FunctionalUnit> getAllFromCadastre(ELNNV elnnv);

    /**
     * Narrow form of getAllFromCadastre limited to one pledge container of the ELNNV.
     */
    Set<FunctionalUnit> getOneFromCadastre(ELNNV elnnv, PrnRealEstatePledgeContainer container);

    /**
     * Returns a string-to-string map of pledge registry entry numbers for the ELNNV.
     */
    Map<String, String> getPledgeRegistryEntryNumbers(ELNNV elnnv);

    /** Inherited from the bean's CRUD base: saves an entity and returns the managed instance. */
    <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext);
}
