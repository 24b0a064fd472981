/*
 * Declares the local EJB contract for reading, checking, saving and linking collateral assets.
 * Most lookups are keyed either by a Long id or by the asset entity, and several methods exist in
 * both forms. Writes such as save, saveBusiness, delete and the collateral-provider updates take a
 * MethodExecutionContext. copyCollateralAssetForModeling is the only method that declares a
 * checked exception.
 */
package cz.talberia.colmanapi.asset;

import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.daughtercompanies.DCCollateralAsset;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationResult;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralAssetManagerBean}.
 */
@Local
public interface CollateralAssetManager {

    /**
     * Returns a State type nested in ModelingEntity; the caller picks the filter flag on every
     * call.
     */
    ModelingEntity.State getHighestModelStateConnectedToModification(CollateralAsset asset, boolean withMarkedForTerminationFilter);

    /**
     * The owner and aval lookups take a Long asset id rather than the entity. Receivable assets
     * give a single ReceivableOwner, while the other kinds give lists.
     */
    List<MovableOwner> getMovableAssetOwners(Long movableAssetId);

    List<OtherAssetOwner> getOtherAssetOwners(Long otherAssetId);

    ReceivableOwner getReceivableAssetOwner(Long receivableAssetId);

    List<SecurityOwner> getSecurityAssetOwners(Long securityAssetId);

    List<BoeAval> getBillOfExchangeAssetAvals(Long billOfExchangeAssetId);

    /**
     * Takes the portfolio guarantee id and the issuer, and returns a FinancialGuaranteeIssuer.
     */
    FinancialGuaranteeIssuer copyIssuer(Long portfolioGuranteeId, FinancialGuaranteeIssuer issuer);

    /**
     * Accepts any BaseEntity plus a language string and returns a list, which can hold several
     * ValidationResult values.
     */
    List<ValidationResult> assetFieldValidationsOnQuickEdit(BaseEntity entity, MethodExecutionContext executionContext, String language);

    List<BusinessHistoryInterface> getHistoryItems(BusinessHistoryHolder businessHistoryHolder);

    /**
     * Needs both a functional unit id and a property certificate id.
     */
    boolean hasManuallyAddedOrOtherPCItems(Long functionalUnitId, Long pcId);

    String calculateApprovalState(CollateralAsset asset);

    boolean hasValidValuationWithoutHType(CollateralAsset asset);

    List<AccountBlockage> getDepositAssetAccountBlockages(Long depositAssetId);

    /**
     * Takes only an id and returns a primitive boolean.
     */
    boolean isNoItemsKind (Long movableAssetId);

    /**
     * This method and the next share one signature and differ only in name, actual versus
     * previous.
     */
    RealEstateEvaluation getFUActualValuation(Long assetId);

    RealEstateEvaluation getFUPreviousValuation(Long assetId);

    List<RealizationRevenue> getRealizations(CollateralAsset asset);

    /**
     * The DC counterpart of getRealizations, taking a DCCollateralAsset and returning
     * DCRealizationRevenue.
     */
    List<DCRealizationRevenue> getDCRealizations(DCCollateralAsset asset);

    PrnRealEstatePledgeContainer refreshPrnRealEstatePledgeContainer(PrnRealEstatePledgeContainer container);

    /**
     * Looks up by a certificate number and cadastre area given as strings; the Set result holds no
     * equal elements twice.
     */
    Set<FunctionalUnit> findFunctionalUnitsByPC(String propertyCertificateNumber, String cadastreArea);

    List<RealEstateBuildingNumber> fetchBuildingNumbers(Building building);

    Set<RealEstateRelationship> fetchRealEstateRelationshipFroms(Long reId);

    Set<Lot> getRelatedLots(RealEstate re);

    BigDecimal calculateReducedBaseValue(CollateralAsset asset);

    /**
     * Also takes the stored copy entityInDB next to the edited entity; the shorter saveBusiness
     * further down takes only the entity.
     */
    CollateralAsset saveBusiness(CollateralAsset entity, CollateralAsset entityInDB, MethodExecutionContext executionContext);

    CollateralSubtypeSettings getCollateralSubtypeSettings(CollateralAsset entity, MethodExecutionContext executionContext);

    /**
     * Overloaded on Collateral and on CollateralAsset; both forms take a modeling and return a
     * CollateralAsset.
     */
    CollateralAsset refreshAssetWithSave(Collateral in_collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    CollateralAsset refreshAssetWithSave(CollateralAsset asset, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    /**
     * Two strings named errorUniv and warningUniv go with the code element and the context.
     */
    Partner getPartnerFromCodeElement(CodeElement codeElement, String errorUniv, String warningUniv, MethodExecutionContext methodExecutionContext);

    Long getAssetId(Collateral collateral);

    boolean hasActiveCollateralToAsset(CollateralAsset collateralAsset);

    /**
     * A wider sibling of hasActiveCollateralToAsset, its name adding preactivated collaterals to
     * activated ones.
     */
    boolean hasActivatedOrPreactivatedCollateralToAsset(CollateralAsset collateralAsset);

    boolean isAccountFieldsDisabled(DepositAsset depositAsset);

    void handleDeleteItem(CollateralAsset asset, MethodExecutionContext methodExecutionContext);

    boolean hasAssetNonMarkedForTerminationCollateral(CollateralAsset asset);

    /**
     * Declares throws Exception, so each caller must catch or declare a checked Exception; the two
     * needed-flags are boxed Booleans and can be null.
     */
    CollateralAsset copyCollateralAssetForModeling(Boolean assetItemsNeeded, Boolean insurancesNeeded, ModelingEntity modelingEntity, CollateralAsset collateralAsset, MethodExecutionContext executionContext) throws Exception;

    void validateMovableAssetItems(MovableAsset movableAsset, MethodExecutionContext executionContext);

    CollateralAsset findCollateralAssetEagerly(Long collateralAssetId);

    /**
     * Same id lookup as the method above, in a form named WithNewEntityManager.
     */
    CollateralAsset findCollateralAssetEagerlyWithNewEntityManager(Long collateralAssetId);

    List<ReceivableBankAccount> findBankAccountsForReceivableAsset(ReceivableAsset receivableAsset);

    /**
     * Unlike the overload above, takes the receivable asset id instead of the ReceivableAsset.
     */
    List<ReceivableBankAccount> findBankAccountsForReceivableAssetWithNewEntityManager(Long receivableAssetId);

    Collection<AccountBlockage> findAccountBlockagesForDepositAsset(DepositAsset depositAsset);

    List<BasicLoan> getConnectedLoans(CollateralAsset asset);

    /**
     * DC counterpart of getConnectedLoans, returning DCLoan values.
     */
    List<DCLoan> getDCConnectedLoans(DCCollateralAsset asset);

    List<BasicLoan> getAllLoans(CollateralAsset asset);

    /**
     * eodMode here is a boxed Boolean and may be passed as null, whereas getMainDebtorsOfAsset
     * takes a primitive flag.
     */
    void determinateMinDefaultDate(CollateralAsset asset, Boolean eodMode);

    List<PartnerLoanRole> getMainDebtorsOfAsset(CollateralAsset collateralAsset, boolean eodMode);

    void createEvaulationforCollateralActivation(Collateral collateralParam, MethodExecutionContext executionContext);

    Set<ModelingAssetRelation> fetchModelingAssetRelations(CollateralAsset collateralAsset);

    void clearAvalEndorsementLists(Long id, MethodExecutionContext executionContext);

    /**
     * This method and the next two filter a partner's assets by a set of state strings and return
     * sets of the matching asset type.
     */
    Set<CollateralAsset> getCollateralAssets(Partner partner, Set<String> states);

    Set<FinancialGuaranteeAsset> getFinancialGuaranteeAssets(Partner partner, Set<String> states);

    Set<GuaranteeAsset> getGuaranteeAssets(Partner partner, Set<String> states);

    boolean areHaircutsGreaterThanZero(CollateralAsset asset);

    CollateralAsset findCollateralAssetWithCollateralsAndDocuments(Long collateralAssetId);

    Boolean availableForBorrowDocuments(Long collateralAssetId);

    CollateralAsset findByAssetId(String assetId);

    /**
     * The states are varargs, so a call may list any number of them, including none.
     */
    boolean hasCollateralWithStates(CollateralAsset collateralAsset, String... statesParam);

    /**
     * Adds one Collateral argument, named exceptionCollateral, before the states.
     */
    boolean hasCollateralWithStates(CollateralAsset collateralAsset, Collateral exceptionCollateral, String... statesParam);

    List<ThirdPartyPledge> findThirdPartyPledges(CollateralAsset collateralAsset);

    Set<ThirdPartyPledge> findThirdPartyPledgesWithPartner(CollateralAsset collateralAsset);

    /**
     * Checks a single PartnerRole and returns one ValidationResult.
     */
    ValidationResult checkPartnerDuplication(PartnerRole partnerRole);

    DepositBank getDepositAssetDepositBank(Long depositAssetId);

    /**
     * Takes a set of modelings alongside the asset.
     */
    boolean hasCrossCollateral(CollateralAsset asset, Set<ModelingEntity> modelingEntities);

    /**
     * This method and the next change the partner roles toward collateral providers; the update
     * takes a list of BusinessEntityHolder subtypes.
     */
    void updatePartnerRolesToCollateralProvider(CollateralAsset entity, List<? extends BusinessEntityHolder> newCompositeEntities, MethodExecutionContext executionContext);

    void deletePartnerRolesToCollateralProvider(CollateralAsset entity, MethodExecutionContext executionContext);

    boolean hasCollaterals(CollateralAsset asset);

    List<Collateral> findCollateralsForAsset(CollateralAsset asset);

    /**
     * Adds a notTerminated flag to the one-argument form; the WithProviders variant below always
     * requires that flag.
     */
    List<Collateral> findCollateralsForAsset(CollateralAsset asset, boolean notTerminated);

    List<Collateral> findCollateralsForAssetWithProviders(CollateralAsset asset, boolean notTerminated);

    boolean isIndependentOnRepayLoan(CollateralAsset collateralAsset);

    void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset, MethodExecutionContext executionContext);

    /**
     * Adds a fetchCollaterals flag to the three-argument create above.
     */
    void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset, MethodExecutionContext executionContext, boolean fetchCollaterals);

    void deleteCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset, MethodExecutionContext executionContext);

    /**
     * This check and the next share one signature: an item and a movable asset, returning a
     * primitive boolean.
     */
    boolean validateHasItemSameAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset );

    boolean validateHasItemAnotherAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset );

    CollateralAsset refreshAsset(CollateralAsset asset);

    CollateralAsset getCollateralAssetByItem(CollateralAssetItem collateralAssetItem);

    CollateralAsset getAssetByItem(CollateralAssetItem collateralAssetItem);

    /**
     * Returns a String rather than a boolean for the openability test.
     */
    String testRevEvaluationWindowOpenable(CollateralAsset entity);

    void delete(CollateralAsset asset, MethodExecutionContext executionContext);

    /**
     * Decided from the execution context alone and returned as a boxed Boolean.
     */
    Boolean hasRightForOverrideMaxHaircut(MethodExecutionContext executionContext);

    CollateralAsset saveBusiness(CollateralAsset entity, MethodExecutionContext executionContext);

    /**
     * The state of the new collateral is passed as a plain string.
     */
    Collateral createCollateralByAsset(CollateralAsset asset, String collateralState);

    CollateralAsset fetchCollateralSubtypeSettings(CollateralAsset asset);

    CollateralAsset fetchChildAssets(CollateralAsset asset);

    CollateralAsset save(CollateralAsset entity, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    void assetDefaultValues(CollateralAsset asset, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    /**
     * Links by a loan id, not by a loan entity.
     */
    void linkLoan(CollateralAsset asset, Long loanId, MethodExecutionContext executionContext);

    CollateralAsset getCollateralForNewValuation(Long collateralAssetId);

    List<Evaluation> fetchValuations(Long assetId);

    /**
     * This lookup and the next both return a FunctionalUnit, one by id and one by an Evaluation.
     */
    FunctionalUnit findFunctionalUnitEager(Long id);

    FunctionalUnit findFunctionalUnitByEvaluation(Evaluation evaluation);
}
