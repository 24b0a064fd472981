/*
 * Local EJB contract of the central modeling service: building, extending and merging allocation
 * graphs for a ModelingEntity, taking and reading snapshots, adding, connecting and deleting
 * elements, and activating, approving or discarding models. Many operations take the
 * ModelingEntity they act in and, where they change data, a MethodExecutionContext. Graph calls
 * return AllocationGraph, while snapshots are read back as SnapshotGraph plus DTO sets for assets,
 * collaterals and loans. deleteModelingElement returns an AllocationGraph, matching the
 * AbstractDeleteElementHandler contract that DeleteElementHandlerFactory hands out per element
 * type.
 */
package cz.talberia.colmanapi.modeling;

import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.dto.AttachableToModelDTO;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colman.model.dto.CollateralAssetDTO;
import cz.talberia.colman.model.dto.CollateralDTO;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.ModelingElementRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.ModelingSnapshots;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code ModelingManagerBean}.
 */
@Local
public interface ModelingManager {

    /**
     * Returns nothing, so hiding takes effect on the graph passed in.
     */
    void applyHiding(AllocationGraph graph, ModelingEntity modelingEntity);

    /**
     * Creates the ModelingSnapshots record whose graph and DTO sets the methods below read.
     */
    ModelingSnapshots createSnapshotByModelingEntity(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * When removeUnsecuredSubloans is true, the returned SnapshotGraph is asked to leave unsecured
     * subloans out; the next overload omits the flag.
     */
    SnapshotGraph getSnapshotGraph(ModelingSnapshots snapshot, boolean removeUnsecuredSubloans);

    SnapshotGraph getSnapshotGraph(ModelingSnapshots snapshot);

    /**
     * Stores a graph back on the snapshot; SnapshotGraph builds its nodes and edges through its
     * own node and edge factories.
     */
    void setSnapshotGraph(ModelingSnapshots snapshot, SnapshotGraph graph);

    /**
     * The three getters return DTO copies, not entities, matching the DTO content a SnapshotGraph
     * holds.
     */
    Set<CollateralAssetDTO> getSnapshotAssets(ModelingSnapshots snapshot);

    Set<CollateralDTO> getSnapshotCollaterals(ModelingSnapshots snapshot);

    Set<BasicLoanDTO> getSnapshotLoans(ModelingSnapshots snapshot);

    /**
     * The connected getters narrow the snapshot's DTOs to those linked to one base element.
     */
    Set<CollateralAssetDTO> getConnectedAssets(ModelingSnapshots snapshot, AttachableToModelDTO baseData);

    Set<CollateralDTO> getConnectedCollaterals(ModelingSnapshots snapshot, AttachableToModelDTO baseData);

    Set<BasicLoanDTO> getConnectedLoans(ModelingSnapshots snapshot, AttachableToModelDTO baseData);

    /**
     * Takes a whole set of modelings and one context, so they are updated in a single call.
     */
    void updateConnectedModelings(Set<ModelingEntity> modelings, MethodExecutionContext ctx);

    Set<CollateralAsset> getActiveAssetsOfLoan(BasicLoan loanParam);

    /**
     * Asks whether the loan is referred to by a modeling other than newModel.
     */
    boolean referredByAnotherModel(BasicLoan basicLoan, ModelingEntity newModel);

    /**
     * Termination is handled in two calls on one Collateral; preconditionOfMarkForTermination
     * below is the matching check.
     */
    void activateTermination(Collateral collateral, MethodExecutionContext executionContext);

    void markForTermination(Collateral collateral, MethodExecutionContext executionContext);

    /**
     * approvalLevel is a ModelingEntity.State, giving the state at which other models are taken
     * into the extended graph.
     */
    AllocationGraph extend(AllocationGraph graph, ModelingEntity startedFrom, ModelingEntity.State approvalLevel);

    /**
     * Partners are taken as an Iterable, so any collection of them can be passed.
     */
    AllocationGraph mergeModelingsGraph(Iterable<Partner> partners);

    Set<ModelingEntity> getModellingsByPartnersForExportCollateralSheet(Iterable<Partner> partners);

    /**
     * The overload adds a baseState string to choose which modelings count.
     */
    Set<ModelingEntity> getModellingsByPartnersForExportCollateralSheet(Iterable<Partner> partners, String baseState);

    /**
     * findModelsToSynchronize below returns the modelings that synchronization reaches from the
     * given one.
     */
    void synchronizeChangeItems(ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    List<ModelingEntity> findModelsToSynchronize(ModelingEntity modelingEntity);

    /**
     * insert tells whether the model is to be created or updated.
     */
    ModelingEntity saveModelWithSelectedChangeItem(ModelingEntity modelingEntity, boolean insert, MethodExecutionContext ctx);

    boolean isDeleted(BaseEntity entity);

    ModelingEntity findByApplicationId(String applicationId);

    List<BasicLoan> findAllVirtualLoanInModel(ModelingEntity modelingEntity);

    AllocationGraph getGraphToCompare(ModelingEntity newModel);

    Set<AssetChangeItem> getRemovableAssets(ModelingEntity modelingEntity);

    void removeAllNewCollateralsAndAssets(ModelingEntity newModel, MethodExecutionContext executionContext);

    ModelingEntity findActualModelByPartnerAndState(Partner partner, String state);

    Set<ModelingEntity> getModelsByPartner(Partner partner);

    ModelingEntity createNewModel(Partner partner, MethodExecutionContext ctx);

    ModelingEntity newModelFromProposed(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * ModelsToExtendedGraphCacheImpl is passed in, so a caller can reuse one cache across several
     * merges.
     */
    AllocationGraph mergeAndExtendModelingsGraph(Set<ModelingEntity> modelingEntityList, ModelsToExtendedGraphCacheImpl cache, ModelingEntity.State approvalLevel);

    /**
     * The map is keyed by Long ids and holds the deleted relation change items for each key.
     */
    Map<Long, List<RelationChangeItem>> getDeletedRCIsByloansAndModels(Collection<BasicLoan> loans, Collection<ModelingEntity> modelingEntityList);

    <E extends BaseEntity> E getLatestAllocationResultFromCos(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass);

    <E extends BaseEntity> E getLatestAllocationResult(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass);

    /**
     * Maps currency codes to the scale to use for them.
     */
    Map<String, Integer> getCurrenciesWithCustomScale();

    Partner getPartner(HasPartner haspartner);

    /**
     * Gives back the original entity for a given one.
     */
    BaseEntity getOriginalObject(BaseEntity entity);

    /**
     * The second overload works from a modeling id and a graph the caller already holds.
     */
    void removeNotReferredElements(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    void removeNotReferredElements(Long modelingId, AllocationGraph graph, MethodExecutionContext ctx);

    void addAssetToModel(BasicLoan selectedLoan, CollateralAsset selectedAsset, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    void addCollateralToModel(BasicLoan selectedLoan, Collateral selectedCollateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    /**
     * Groups element ids by their class.
     */
    Map<Class<?>, Set<Long>> getAllElements(ModelingEntity startedFrom);

    void handleCollateralsMarkedForTermination(AttachableToModel selectedEntity, ChangeItem parentChangeItem, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    BigDecimal calculateClientCoverage(Collection<BasicLoan> loans, String cluId, Collection<ModelingEntity> modelingEntities, boolean fromCos );

    /**
     * Takes only three counts and returns a String, so the chosen view depends on the numbers
     * alone.
     */
    String runViewDecisionRule(int assetCount, int loanCount, int collateralCount);

    /**
     * Keyed by asset id, with the asset's state across modelings as an AssetStateInModelingsEnum
     * value.
     */
    Map<Long, CollateralAsset.AssetStateInModelingsEnum> getAssetsStatusInModelings(List<CollateralAsset> assetList);

    /**
     * Returns a BasicLoan with the modelled changes applied.
     */
    BasicLoan applyModelledChanges(BasicLoan basicLoan);

    List<Collateral> getModelingCollateralListDataSource(AllocationGraph graph, ModelingEntity modelingEntity, BasicLoan loan);

    List<CollateralAsset> getModelingNonLinkedAssetListDataSource(AllocationGraph graph, ModelingEntity modelingEntity);

    List<Collateral> getConnectedCollaterals(CollateralAsset asset, ModelingEntity modelingEntity);

    List<ModelingEntity> findByStateAndPartners(String state, Set<Partner> partners);

    List<ModelingEntity> findByPartnerAndStates(Partner partner, Set<String> states);

    /**
     * Checks one collateral against the modeling's graph.
     */
    boolean isValidCollateralInGraph(Collateral collateral, ModelingEntity modelingEntity);

    /**
     * Delete callbacks: one for an asset whose collateral is left orphaned, one for any modeling
     * node.
     */
    void onDeleteAssetNodeForOrphanCollateral(CollateralAsset collateralAsset, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    void onDeleteNode(AttachableToModel attachableToModel, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    Partner getPartner(ModelingEntity modelingEntity);

    ModelingEntity findEagerlyModelingEntity(ModelingEntity e);

    ModelingEntity findEagerlyModelingEntityById(Long modelingId);

    /**
     * The wildcard list may hold any ChangeItem subtype.
     */
    List<? extends ChangeItem> getChangeItems(ModelingEntity modelingEntity);

    /**
     * A new main debtor role can be made for a loan within a modeling or directly for a partner.
     */
    PartnerLoanRole createNewMainDebtor(ModelingEntity modelingEntity, BasicLoan loan, MethodExecutionContext ctx);

    PartnerLoanRole createNewMainDebtor(Partner partner, MethodExecutionContext ctx);

    boolean isPartOfTheModel(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity);

    boolean isHiddenFromModel(BasicLoan loan, ModelingEntity modelingEntity);

    /**
     * Counterpart of isHiddenFromModel above.
     */
    void showHiddenLoan(BasicLoan loan, ModelingEntity modelingEntity);

    /**
     * Resets modeled values for every model of a partner, or for one modeling.
     */
    void resetModeledValuesOfPartner(Partner partner);

    void resetModeledValues(ModelingEntity modelingEntity);

    boolean hasActiveLink(BasicLoan loan, Collateral collateral);

    /**
     * The overload below drops the modeling argument.
     */
    List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity);

    /**
     * Asks whether the collateral is crossed within the current modeling.
     */
    boolean isCrossed(Collateral collateral, ModelingEntity currentModeling);

    List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel);

    /**
     * The second overload drops the element and works on the whole modeling.
     */
    void updateConnectedElement(ModelingEntity modelingEntity, MethodExecutionContext ctx, AttachableToModel<?> attachableToModel);

    void updateConnectedElement(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity);

    /**
     * strict narrows what counts as newly created; the overload above omits it.
     */
    boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity, boolean strict);

    /**
     * excludedPartner is left out of the resulting string-to-string map.
     */
    Map<String, String> getAssetManagersMap(Collection<CollateralAsset> assets, Partner excludedPartner, MethodExecutionContext ctx);

    /**
     * Takes the user, the entity and the rule firing context, so the answer can depend on all
     * three.
     */
    boolean hasPrivilegesForQuickEdit(User user, AuditedEntity entity, WebdpRule.RuleFiringContext firingContext);

    boolean preconditionOfMarkForTermination(Collateral collateral, ModelingEntity modelingEntity);

    /**
     * The overload adds the modeling partner explicitly.
     */
    boolean preconditionOfMarkForTermination(Collateral collateral, ModelingEntity modelingEntity, Partner modelingPartner);

    /**
     * Activates a whole collection of modelings; activateModel below handles one, after
     * preConditionOfModelActivation.
     */
    void activateModels(Collection<ModelingEntity> modelingEntities, MethodExecutionContext ctx);

    Set<ModelingEntity> getRelatedModelingsBySharedItem(FunctionalUnit functionalUnit, ModelingEntity actualModel);

    void activatePendingRelations(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    /**
     * A post step run after a loan is replaced, for every related modeling passed.
     */
    void replaceLoanPostFunction(BasicLoan selectedLoan, Set<ModelingEntity> relatedModelings, MethodExecutionContext executionContext);

    Set<RelationChangeItem> findRelatedModelledConnection(Set<? extends Collateral> collaterals);

    /**
     * Returns a string map rather than a status.
     */
    Map<String, String> addLoanToModelAndSend1331(BasicLoan selectedLoan, ModelingEntity model, MethodExecutionContext executionContext);

    /**
     * Records a history entry with its action and entity types, the acting user as a string and a
     * description; the two fetch methods read entries back by model id or by date order.
     */
    void createModelingHistory(ModelingHistory.ActionTypes action, ModelingHistory.EntityTypes entityType, String user, String description, ModelingEntity model, MethodExecutionContext methodExecutionContext);

    Set<ModelingHistory> fetchModelingHistory(Long modelId);

    List<ModelingHistory> fetchModelingHistoryOrderedByDate(ModelingEntity modelingEntity);

    Set<ModelingElementRelation> fetchModelingElementRelations(ModelingEntity modelingEntity);

    List<BasicLoan> getConnectedLoans(Collateral collateral, ModelingEntity modelingEntity);

    boolean preConditionOfModelActivation(ModelingEntity modelingEntity);

    /**
     * Checks one loan against the product codes that getActivatedPDBProductCodes returns.
     */
    boolean isActivatedPDBLoan(BasicLoan loan);

    Set<String> getActivatedPDBProductCodes();

    void activateModel(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    <E extends AttachableToModel<?>> AllocationGraph deleteModelingElement(E modelingElement, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnection(S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnections(S sourceElement, List<T> targetElements, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void dropConnection(S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * modelingEntityToGraph overloads add options in turn: withModifiedChanges, then
     * ignoredChanges, a set of ids left out, then calculateLoanRemovability.
     */
    AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges);

    /**
     * Returns the allocation graph of the given modeling.
     */
    AllocationGraph getModelingGraph(ModelingEntity modelingEntity);

    AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges);

    AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges, boolean calculateLoanRemovability);

    ModelingEntity findById(Long id);

    ModelingSnapshots getLastSnapshotByModel(ModelingEntity modelingEntity);

    /**
     * Returns the set of modelings the discard affects.
     */
    Set<ModelingEntity> discardProposedModel(ModelingEntity modelToDiscard, MethodExecutionContext ctx);

    AllocationGraph modelingEntityToGraph(ModelingEntity m);

    void approveCollaterals(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * Void: the changes of the model are written into mergedClusters, skipping ignoredChanges and
     * limited by differentClusters.
     */
    void patchWithModel(AllocationGraph mergedClusters, ModelingEntity modelingEntity, Set<Long> ignoredChanges, Set<Long> differentClusters);

    Set<Collateral> getCollateralListForModelingById(Long modelId);

    Set<Collateral> getCollateralListForModeling(AllocationGraph allocationGraph, ModelingEntity modelingEntity);

    List<Collateral> getCollateralsForBulkActivation(Long modelingId);

    /**
     * The connectable and detachable lookups return only ids, each answering which loans or lines
     * can be linked or unlinked in one modeling.
     */
    Set<Long> getConnectableLoanIdsForCollateralByModeling(Collateral collateral, ModelingEntity modelingEntity);

    Set<Long> getConnectableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity);

    Set<Long> getConnectableMplIdsForLoanByModeling(BasicLoan basicLoan, ModelingEntity modelingEntity);

    /**
     * Asks whether the link between this loan and line is deleted in the modeling.
     */
    boolean isLoanMplChangeItemDeleted(BasicLoan loan, MultiPurposeLine mpl, ModelingEntity modelingEntity);

    Set<Long> getDetachableMplIdsForLoanByModeling(BasicLoan basicLoan, ModelingEntity modelingEntity);

    Set<Long> getDetachableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity);

    Set<Long> getCollateralIdsAfterPreactivatedForModeling(Long modelingId);

    Set<Long> getAllLoanIdsByModelingForSelector(ModelingEntity modelingEntity);

    Set<Long> getAllLoanIdsByModeling(ModelingEntity modelingEntity);

    /**
     * filterLoansUnderMpl chooses whether loans placed under a multi-purpose line are filtered
     * out.
     */
    Set<Long> getAllLoanIdsByModeling(ModelingEntity modelingEntity, boolean filterLoansUnderMpl);

    ModelingEntity getCreatedModelByPartner(Partner partner);

    /**
     * A graph element plus an id identify the AuditedEntity to load within the modeling.
     */
    AuditedEntity<?> findElement(GraphElement graphElement, Long id, ModelingEntity modelingEntity);

    /**
     * Synchronizes a single change item; synchronizeChangeItems above works on a whole modeling.
     */
    void synchChangeItem(ChangeItem changeItem, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    boolean existsInModel(AttachableToModel attachableToModel, ModelingEntity modelingEntity);

    /** Inherited from the bean's CRUD base: deletes an entity. */
    <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext);
}
