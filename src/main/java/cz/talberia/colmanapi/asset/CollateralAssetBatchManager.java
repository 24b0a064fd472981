/*
 * Declares the local EJB contract for recomputing and loading collateral assets and the entities
 * around them. Most methods are refresh or fetch forms overloaded on the argument type, and each
 * of them returns an object of that same type, so a caller goes on with the returned instance. The
 * other methods calculate BigDecimal or Boolean values, send numbered notifications for an asset,
 * or look up prices and securities.
 */
package cz.talberia.colmanapi.asset;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.math.BigDecimal;
import java.util.Date;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralAssetBatchManagerBean}.
 */
@Local
public interface CollateralAssetBatchManager {

    /**
     * The primitive eodMode flag must always be given for this CollateralAsset refresh.
     */
    CollateralAsset refreshAsset(CollateralAsset parmAsset, boolean eodMode);

    /**
     * The two notification methods share one signature: an asset and a MethodExecutionContext,
     * returning nothing.
     */
    void send3050Notification(CollateralAsset asset, MethodExecutionContext ctx);

    void send3051Notification(CollateralAsset asset, MethodExecutionContext ctx);

    /**
     * The boolean hasActivatedCollateral is supplied by the caller rather than taken from the
     * asset.
     */
    void calculateInitialValues(CollateralAsset asset, boolean hasActivatedCollateral);

    void calculateBCCY(CollateralAsset asset);

    void calculateRealEstateDescription(PropertyCertificate propertyCertificate);

    CollateralAsset refreshAssetWithSave(CollateralAsset parmAsset);

    /**
     * Unlike the CollateralAsset refresh above, this form takes no flag and returns a Collateral.
     */
    Collateral refreshAsset(Collateral collateral);

    ThirdPartyPledge refreshAssetWithSave(ThirdPartyPledge thirdPartyPledge);

    Insurance refreshAssetWithSave(Insurance insurance);

    FunctionalUnitSharedItemsImp refreshAssetWithSave(FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp);

    Evaluation refreshAssetWithSave(Evaluation evaluation);

    CollateralAssetItem refreshAssetWithSave(CollateralAssetItem collateralAssetItem);

    /**
     * The boxed Boolean return type can carry null as well as true and false.
     */
    Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem);

    /**
     * Adds an evaluation date to the one-argument form above.
     */
    Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem, Date evaluationDate);

    /**
     * Works only on values passed in: a base value, a haircut and a currency string.
     */
    BigDecimal calculateRealizableValue(BigDecimal baseValue, BigDecimal actualHaircut, String currency);

    Boolean isValueEditable(CollateralAsset asset, Boolean isValuation);

    CollateralAsset fetchAssetValuation(CollateralAsset asset);

    CollateralAsset fetchAsset(CollateralAsset asset);

    CollateralAsset fetchAssetItems(CollateralAsset asset);

    CollateralAsset fetchMovableAsset(CollateralAsset asset);

    CollateralAsset fetchInsurances(CollateralAsset asset);

    CollateralAsset fetchValuations(CollateralAsset asset);

    /**
     * Adds a forceFetch flag to the single-argument fetchValuations above.
     */
    CollateralAsset fetchValuations(CollateralAsset asset, boolean forceFetch);

    Collateral fetchCollateral(Collateral collateral);

    Collateral fetchCollateralType(Collateral collateral);

    ThirdPartyPledge fetchThirdPartyPledge(ThirdPartyPledge thirdPartyPledge);

    Insurance fetchInsurance(Insurance insurance);

    FunctionalUnitSharedItemsImp fetchFunctionalUnitSharedItemsImp(FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp);

    Evaluation fetchEvaluation(Evaluation evaluation);

    CollateralAssetItem fetchCollateralAssetItem(CollateralAssetItem collateralAssetItem);

    /**
     * Looks up a price by an ISIN string.
     */
    KondorSecurityPrice getKondorSecurityPriceByIsin(String isin);

    /**
     * Takes an id, not an entity, and returns the SecurityAsset.
     */
    SecurityAsset doUpdatePubliclyTradedSecurities(Long securityAssetId);

    /**
     * The only replace method here, and one of the few that takes an execution context.
     */
    Insurance replaceInsurance(Insurance insurance, MethodExecutionContext executionContext);

    Partner copyInsuranceCompanyPartner(InsuranceCompany insuranceCompany);

    /**
     * The four-argument overload below adds an evalDate next to priceDate.
     */
    BigDecimal getNoItemsMovableAssetBaseValueWithDepreciation(MovableAsset asset, BigDecimal evaluationPrice, Date priceDate);

    BigDecimal getNoItemsMovableAssetBaseValueWithDepreciation(MovableAsset asset, BigDecimal evaluationPrice, Date priceDate, Date evalDate);
}
