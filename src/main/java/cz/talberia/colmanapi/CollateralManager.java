/*
 * Local EJB business interface for collateral operations, described here by signature. Its reads
 * return collaterals, loans, partners, partner roles, documents, agreements and printout
 * containers for a collateral or an id. Its calculations return BigDecimal values, and many of its
 * calls take a MethodExecutionContext that carries the acting user. Several names are overloaded
 * with an extra ModelingEntity, flag or filter argument, so the argument list decides which one a
 * caller reaches. As a @Local interface it serves callers in the same application, with arguments
 * passed by reference, not serialized.
 */
package cz.talberia.colmanapi;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFuturePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralManagerBean}.
 */
@Local
public interface CollateralManager {

    /**
     * These four getters all take only a collateral; three return PartnerLoanRole lists and one
     * returns Partner entities.
     */
    List<PartnerLoanRole> getAllMainDebtors(Collateral collateral);

    List<ModelingEntity> getAllModels(Collateral collateral);

    List<Partner> getAllPartners(Collateral collateral);

    List<PartnerLoanRole> getAllMainDebtorsToActiveLoan(Collateral collateral);

    List<PartnerLoanRole> getAllMainDebtorsToActiveOrVirtualLoan(Collateral collateral);

    /**
     * Takes an already built AllocationGraph together with the entity and answers with a primitive
     * boolean.
     */
    boolean isRemoveNeededForModeling(AttachableToModel entity, AllocationGraph graph);

    /**
     * The ModelingEntity parameter is varargs, yet a call with just a collateral binds to the
     * fixed-arity getConnectedLoans(Collateral) overload, since Java prefers fixed arity; this
     * method is reached only with at least one modeling entity or an explicit array.
     */
    List<BasicLoan> getConnectedLoans(Collateral collateral, ModelingEntity... modelingEntity);

    <E extends Collateral> E loadFull(Collateral collateral);

    /**
     * Returns ids instead of loan entities; the one-argument overload below leaves out the
     * modeling entity.
     */
    List<Long> getConnectedLoanIds(Collateral collateral, ModelingEntity modelingEntity);

    List<Long> getConnectedLoanIds(Collateral collateral);

    /**
     * Receives both a current and an old collateral together with the execution context.
     */
    void releaseCollateralAsset(Collateral collateral, Collateral oldCollateral, MethodExecutionContext executionContext);

    List<Document> getCollateralAssetDocuments(Long collateralAssetId);

    List<Partner> getExtDocumentCreateEligiblePartners(Long collateralId);

    /**
     * PartnerRoleQueryType has no import, so it is a type of this same package.
     */
    List<PartnerRole> findPartnersForCollaterals(Set<Collateral> collaterals, PartnerRoleQueryType partnerRoleQueryType);

    PrnSecurityPledgeContainer fetchSecurityAdministratorForContainer(PrnSecurityPledgeContainer container);

    Set<String> findAllBorrowerPartnerDescriptionForCollateral(Collateral c);

    List<String> getRsmEmailsForMainDebtors(Collateral collateral);

    List<String> getRsmEmailsForProviders(Collateral collateral);

    List<String> getRsmEmailsFor(List<Partner> partners);

    /**
     * Accepts any Collection, so a List or a Set of roles both fit, and returns a primitive
     * boolean.
     */
    boolean allHaveTheSamePartner(Collection<PartnerLoanRole> partnerLoanRoles);

    void updateClustersOnTermination(Collateral input, MethodExecutionContext executionContext);

    void terminateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext);

    void reactivateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext);

    void switchOtherAgreement(OtherAgreement otherAgreement, MethodExecutionContext executionContext);

    List<OtherAgreement> getOtherAgreementsForCollateral(Long collateralId, boolean fetchTerminated);

    OtherAgreement fetchOtherAgreement(OtherAgreement otherAgreement);

    /**
     * The faultTolerantMode flag and the returned ValidationResult are the only ways this
     * signature reports problems; it declares no checked exception.
     */
    ValidationResult preactivateCollaterals(Set<Collateral> collaterals, MethodExecutionContext executionContext, boolean faultTolerantMode);

    /**
     * Same as the overload above, with a ModelingEntity inserted before the execution context.
     */
    ValidationResult preactivateCollaterals(Set<Collateral> collaterals, ModelingEntity modelingEntity, MethodExecutionContext executionContext, boolean faultTolerantMode);

    BigDecimal calculateFreeCollateralValuePercentage(Long collateralId);

    BigDecimal calculateFreeCollateralBaseValue(Long collateralId);

    /**
     * Overload of the one above that takes modeling entities, an asset and a fromCos flag in place
     * of a collateral id.
     */
    BigDecimal calculateFreeCollateralBaseValue(Collection<ModelingEntity> modelingEntities, CollateralAsset collateralAsset, boolean fromCos);

    String calculateApprovalState(Collateral collateral);

    CollateralAsset getAsset(Long collateralId);

    /**
     * Accepts any Iterable, so a List, a Set or another iterable sequence works; clearEndDates is
     * a plain boolean passed alongside the context.
     */
    void createAccountRestraintsFor(Iterable<Collateral> collaterals, boolean clearEndDates, MethodExecutionContext executionContext);

    void updateAccountRestraintsFor(CollateralAsset collateralAsset, MethodExecutionContext executionContext);

    /**
     * The only method here that declares a checked exception, and a broad one: every caller must
     * catch Exception or declare it, and such a handler also catches runtime exceptions.
     */
    void deleteAccountRestraintsFor(Collateral collateral, MethodExecutionContext executionContext) throws Exception;

    /**
     * The three convert-delete methods differ by parameter type: a deposit asset with one account
     * blockage, a whole deposit asset, or a receivable asset with one bank account.
     */
    void convertDeleteAccountReservationForAccountBlockage(DepositAsset asset, AccountBlockage accountBlockage, MethodExecutionContext executionContext);

    void convertDeleteAccountReservationForWholeAccount(DepositAsset asset, MethodExecutionContext executionContext);

    void convertDeleteAccountReservationForReceivableBankAccount(ReceivableAsset asset, ReceivableBankAccount account, MethodExecutionContext executionContext);

    List<Long> getLegalCollateralIdsByPartner(ModelingEntity modelingEntity);

    boolean hasRLRating(Long collateralId);

    List<BasicLoan> findAllLoansForCollateral(Collateral c);

    Set<String> findAllMaindebtorPartnerDescriptionForCollateral(Collateral c);

    List<CollateralProvider> findCollateralProvidersByPartner(Collateral collateral, Partner partner, Partner sjmPartner);

    Collateral reactivateCollateral(Collateral collateral, MethodExecutionContext ctx);

    /**
     * Returns loan–collateral pairs as a List, so one loan or collateral can appear in several
     * pairs and the order is kept as built.
     */
    List<Pair<BasicLoan, Collateral>> replaceAndDefineClusters(Collateral collateral, MethodExecutionContext ctx);

    void send3026Notification(Collateral input, MethodExecutionContext executionContext);

    <E extends AuditedEntity<?>> void delete(Collateral collateral, MethodExecutionContext executionContext);

    Collateral findCollateralEagerly(Long collateralId);

    Collateral findCollateralWitLoanSecContainerEagerly(Long collateralId);

    /**
     * Returns a primitive long, so a count always comes back, unlike the boxed Long counts further
     * down.
     */
    long getConnectedCollateralsCount(CollateralAsset collateralAsset);

    /**
     * save and its ModelingEntity overload return a Collateral; continue with the returned
     * instance, since the signature does not promise it is the same object as the argument.
     */
    Collateral save(Collateral collateral, MethodExecutionContext executionContext);

    Collateral save(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    Collateral initTypeSettings(Collateral collateral);

    /**
     * find and getById share the same shape, a Long in and a Collateral out.
     */
    Collateral find(Long collateralId);

    Collateral findByIdEagerAllocationCluster(Long collateralId);

    Collateral findByIdEagerActualResult(Long collateralId);

    Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext);

    /**
     * The two extra flags are Boolean wrappers, so null is a legal argument besides true and
     * false.
     */
    Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext, Boolean elnnvDocuments, Boolean otherAgreements);

    List<Document> getCollateralDocuments(Long collateralId);

    List<Document> getCollateralDocumentsForList(Long collateralId);

    List<Document> getCollateralDocumentsWithoutELNNV(Long collateralId);

    Collateral findWithDocuments(Long collateralId);

    Collateral fetchDocuments(Collateral entity);

    List<CollateralProvider> getCollateralProvidersByCollateral(Long collateralId);

    List<Document> getPCDocuments(Long collateralAssetId);

    List<Document> getInsuranceDocuments(Long collateralAssetId);

    List<Document> getAssetDocuments(Long collateralAssetId);

    void finishReleaseOfCollateralWorkflow(MethodExecutionContext ctx);

    List<Collateral> getCrossCollaterals(Collateral collateral);

    boolean hasBorrowedPrimaryDocument(Collateral collateral);

    /**
     * Returns a Boolean wrapper where the neighbouring checks return a primitive boolean; unboxing
     * a null result in a condition throws NullPointerException.
     */
    Boolean availableForBorrowDocuments(Long collateralId);

    Partner getMainDebtor(Collateral collateral);

    /**
     * Matches on a set of entry numbers, one provider description and a list of state strings, and
     * returns a Set.
     */
    Set<Collateral> getCollateralsByPledgeRegistryEntryNumberAndProvider(Set<String> pledgeRegistryEntryNumbers, String collateralProviderDescription, List<String> collateralStates);

    Collateral sendNotifOnTermination(Collateral input, MethodExecutionContext executionContext);

    boolean validToTermination(Collateral collateral);

    boolean willBeTerminatedOnActivatePendingRelations(Collateral collateral, ModelingEntity currentModeling);

    List<RealEstatePledger> getRealEstatePledgersForCollaterals(Set<Collateral> collaterals);

    /**
     * The count methods return boxed Long, next to list methods that take the same set of
     * collaterals.
     */
    Long countRealEstatePledgersForCollaterals(Set<Collateral> collaterals);

    List<RealEstatePledger> getIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals);

    Long countIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals);

    Long countOtherAgreementsPledgeRegistrarEntryNos(Collateral collateral);

    /**
     * Gets eodMode and a currency code as plain arguments rather than from an execution context.
     */
    Collateral refreshCollateral(Collateral collateral, boolean eodMode, String currency);

    void calculateInitialValues(Collateral collateral);

    void calculateEligibility(Collateral collateral, boolean eodMode);

    Collateral saveWithoutChangeAllocationCluster(Collateral collateral, MethodExecutionContext ctx);

    List<BasicLoan> getConnectedLoans(Collateral collateral);

    List<BasicLoan> getAllLoans(Collateral collateral);

    List<BasicLoan> getAllLoansForCollateral(Collateral collateral);

    /**
     * Two extra arguments, a boolean onlyLink and a Set of state strings, sit beside the
     * collateral.
     */
    List<BasicLoan> getAllLoansForExportCollaterals(Collateral collateral, boolean onlyLink, Set<String> states);

    List<OtherAgreement> getOtherAgreementsByCollateralParams(String agreementNumber, String pledgeRegistrarEntryNo, Date validFrom, Date validTo);

    /**
     * Eighteen filter arguments. Base value and realizable value each come as a triple with
     * suffixes LT, GT and EQ, the validity bounds come as from–to pairs, and collateral code and
     * currency are Lists. Its ten-argument overload below is told apart by argument count.
     */
    Set<Collateral> findCollateralsByFilter(String collateralId, List<String> collateralCode, String assetId, String mainDebtorDescription, String collateralProviderDescription, String agreementNumber, BigDecimal baseValueLT, BigDecimal baseValueGT, BigDecimal baseValueEQ, List<String> currency, BigDecimal realizableValueLT, BigDecimal realizableValueGT, BigDecimal realizableValueEQ, Date validFromFrom, Date validFromTo, Date validToFrom, Date validToTo, String pledgeRegistrarNumber);

    Collateral getById(Long id);

    /**
     * Ten arguments: nine Strings and a final boolean. Both filter overloads return a Set, so the
     * result holds no two equal collaterals and promises no order.
     */
    Set<Collateral> findCollateralsByFilter(String agreementNumber, String pledgeRegistrarEntryNo, String mainDebtorDesc, String collateralProviderDesc, String loanAgreementNumber, String loanNumber, String collateralId, String assetId, String elnnvType, boolean isExactProviderDescription);

    Collateral getCollateralWithEarliestEffectivenessDate(CollateralAsset collateralAsset);

    boolean isCorporate(Collateral collateral);

    Set<RealEstateAssetItem> fetchREAIs(Collateral collateral);

    BigDecimal getProductInstancePosition(String collectionBankAccount);

    PrnSubordinateDetailsContainer fetchPrnSubordinateContractsContainers(PrnSubordinateDetailsContainer prnSubordinateDetailsContainer);

    Set<SyndicationPartner> fetchSyndicationPartners(Collateral collateral);

    SyndicationPartner fetchSyndicationAgent(Collateral collateral);

    List<Collateral> getSynchronizationCollateralsForSyndication(Collateral collateral);

    boolean validateCountryOfJurisdiction(Collateral collateral);

    void deleteOrphanCollateral(Collateral collateral, MethodExecutionContext executionContext);

    /**
     * This method and the next share one shape, a Partner and a Set of state strings in and a Set
     * of collaterals out.
     */
    Set<Collateral> getCollaterals(Partner partner, Set<String> states);

    Set<Collateral> getCollateralsByProvider(Partner partner, Set<String> states);

    void refreshElectronicPledgeErasure(AgreementDocument agreementDocument, MethodExecutionContext context);

    /**
     * Activation settings arrive as a Map keyed by Document, so each document carries at most one
     * settings entry.
     */
    void saveCollateral(Collateral collateral, Map<Document, CollateralActivationDocumentSettings> activationSettingsByDocument, MethodExecutionContext ctx);

    boolean canStartReleaseOfCollateralWorkflow(Collateral collateral);

    List<Collateral> getAllSynchronizedCollateralsByAgreementNumber(String agreementNumber);

    List<Collateral> getCollateralsByAgreementNumber(Collateral collateral);

    List<Collateral> getCollateralsBySharedModels(Collateral collateral);

    void setSynchronizationCollateralToFalse(Collateral collateral, MethodExecutionContext executionContext);

    List<Collateral> getSynchronizedCollaterals(Collateral collateral);

    void synchronizeCollaterals(Collateral collateral, MethodExecutionContext executionContext);

    boolean preconditionOfAutomaticCollateralActivation(Collateral collateral, ModelingEntity modelingEntity);

    Set<CollateralFunctionalUnit> findAllCollateralFuForPsuedoAllocation();

    Collateral findByCollateralId(String collateralId);

    PrnFuturePledgeContainer findFuturePledgeContainerByCollateral(Collateral collateral);

    PrnREItemPledgeShareContainer findREItemPledgeShareContainerByCollateral(Collateral collateral);

    List<Collateral> findCollateralsToConfirmForExternalWorkflowRelevancy(Partner partner);

    /**
     * Takes any Collection of collaterals and returns them as a List.
     */
    List<Collateral> fetchCollateralAssetForCollaterals(Collection<Collateral> collaterals);

    /** Inherited from the bean's CRUD base: loads an entity by class and id. */
    <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id);
}
