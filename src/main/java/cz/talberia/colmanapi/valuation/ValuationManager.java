/*
 * Local EJB contract for evaluations of collateral assets. It saves evaluations and keeps the
 * asset in step when one is inserted or removed. It finds which evaluation is the actual one,
 * including the H-type one, records evaluation history and counts valid valuations. It also
 * creates reductions and some typed evaluations. Several methods are overloads in which the
 * shorter form omits a flag, a context or a second asset argument.
 */
package cz.talberia.colmanapi.valuation;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.Reduction;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.CodeElement;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code ValuationManagerBean}.
 */
@Local
public interface ValuationManager {

    Evaluation saveWithAssetItems(Evaluation valuation, MethodExecutionContext executionContext);

    void refreshAssetOnEvaluationInsert(Evaluation valuation, MethodExecutionContext executionContext);

    /**
     * Overload of the previous method with an extra withMonitoringUpdate flag.
     */
    void refreshAssetOnEvaluationInsert(Evaluation valuation, Boolean withMonitoringUpdate, MethodExecutionContext executionContext);

    void refreshAssetOnEvaluationRemove(Evaluation valuation, MethodExecutionContext executionContext);

    /**
     * Unlike the refresh methods, this takes no context; it returns a boolean outcome and takes an
     * eodMode flag.
     */
    boolean updateAssetOnEvaluationInsert(Evaluation valuation, boolean eodMode);

    Set<RealEstateEvaluation> getNextValidNonHValuations(CollateralAsset asset, Date actualFinishedDate);

    Evaluation findIfActualValuationChanged(CollateralAsset asset);

    Evaluation findActualHTypeEvaluation(CollateralAsset asset);

    boolean findIfThisIsTheActualHTypeEvaluation(Evaluation evaluation);

    void logicOnActualValuationChange(CollateralAsset collAsset, boolean eodMode);

    void logicOnActualHTypeValuationChange(CollateralAsset collAsset, Evaluation valuation, boolean eodmode);

    Evaluation saveValuation(Evaluation valuation, MethodExecutionContext executionContext);

    Evaluation searchNewActiveEvaluationAfterDelete(CollateralAsset parmCollateralAsset);

    boolean isActualValuation(Long valuationId);

    List<Evaluation> getEvaluationList(Long assetId);

    boolean wouldBeNewEvaluationTheActual(Date date, Long assetId);

    void createEvaluationHistory(Evaluation evaluation, String descriptionUniv);

    /**
     * Overload that adds the asset and a basedOnManualEvaluation flag to the evaluation and
     * description.
     */
    void createEvaluationHistory(Evaluation evaluation, CollateralAsset parmCollateralAsset, String descriptionUniv, boolean basedOnManualEvaluation);

    Evaluation modifyEvaluator(Evaluation evaluation);

    /**
     * Overload with a withSave flag; the one-argument form has none.
     */
    Evaluation modifyEvaluator(Evaluation evaluation, boolean withSave);

    /**
     * The two counting overloads also differ in return type: Integer when given a valuation id,
     * and Long when given an asset, a set of excluded type codes and an isFloating flag.
     */
    Integer getValidValuationsCount(Long valuationId);

    Long getValidValuationsCount(CollateralAsset asset, Set<String> excludedTypes, boolean isFloating);

    boolean validateMovableValidationRemoval(Evaluation valuationToDelete);

    RealEstateEvaluation getRealEstateValuation(Long valuationId);

    void doModelledPriceDifferenceMovableProcessing(Evaluation evaluation, MethodExecutionContext executionContext);

    boolean hasNonHValuations(CollateralAsset asset);

    Evaluation findNewActualValuation(CollateralAsset asset, Evaluation actualValuation);

    FunctionalUnit getREValuationFU(Long reValuationId);

    Evaluation createW1Evaluation(Collateral collateral);

    Set<Reduction> fetchReductions(Long assetId);

    /**
     * Of the two reduction factories, only this one takes a MethodExecutionContext.
     */
    Reduction createAndSaveReduction(CollateralAsset asset, BigDecimal percentage, String reason, MethodExecutionContext context);

    Reduction createReduction(CollateralAsset asset, BigDecimal percentage, String reason);

    boolean isMonitoringType(Evaluation evaluation);

    CodeElement getMonitoringType(Evaluation evaluation);

    /**
     * Takes a movable asset and a run date, where createW1Evaluation takes a collateral.
     */
    Evaluation createT8Evaluation(MovableAsset asset, Date runDate);

    void calculateRotationOfValidators(CollateralAsset parameterCollateralAsset);
}
