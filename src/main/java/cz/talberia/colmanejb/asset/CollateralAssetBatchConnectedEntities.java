/*
 * Recomputes the base-currency amounts on the entities attached to a collateral asset during a
 * batch run. refreshConnectedEntities first unwraps a Hibernate proxy. Outside end-of-day mode it
 * then loads any lazy collections that are not yet initialized. After that it converts third-party
 * pledge limits, functional-unit shared-item limits and insurance amounts through RateHelper.
 * Before a converted pledge amount is kept, it is checked against the column size that the
 * limitFixedAmountBCCY field descriptor declares, and a ValidationException is thrown if it would
 * not fit. All changes are made in place on the entities reachable from the asset.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.EntityUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@LocalBean
public class CollateralAssetBatchConnectedEntities
{
    private static final Logger logger = LoggerFactory.getLogger(CollateralAssetBatchConnectedEntities.class);
    @EJB
    private CrudManager crudManager;
    @EJB
    private BusinessEntityManager businessEntityManager;
    
    /**
     * Callers should carry on with the returned object: getImplementation may replace a proxy with
     * its target, so the return value can differ from the argument. In eodMode the fetch step is
     * skipped, and the refresh steps work on whatever the asset's collections hold.
     */
    public CollateralAsset refreshConnectedEntities(CollateralAsset asset, boolean eodMode)
    {
        asset = CollateralAssetBatchHelper.getImplementation(asset);
        
        if (!eodMode)
        {
            // The FunctionalUnit overload also loads impactedFUs and hasSharedItemsWith, which
            // refreshSharedItemImpact needs further down.
            if (asset instanceof FunctionalUnit)
            {
                asset = fetchAsset((FunctionalUnit)asset);
            }
            else
            {
                asset = fetchAsset(asset);
            }
        }

        // A ValidationException from the pledge check stops the whole refresh, so shared items and
        // insurances stay unconverted. Pledges earlier in the loop keep their already converted
        // values.
        refreshThirdPartyPledge(asset);

        if (asset instanceof FunctionalUnit)
        {
            refreshSharedItemImpact((FunctionalUnit)asset);
        }

        refreshInsurance(asset);
        return asset;
    }

    private void refreshThirdPartyPledge(CollateralAsset asset)
    {
        if (CollectionUtils.isNotEmpty(asset.getThirdPartyPledges()))
        {
            // The descriptor is resolved once per call and shared by every pledge. If the field
            // type XML does not parse to a NumberFieldDescriptor, the descriptor is null and
            // checkBCCYAmount accepts every amount.
            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity("cscollateral/ThirdPartyPledge", "limitFixedAmountBCCY");
            Object fromXml = EntityUtils.fromXml(item.getFieldTypeXml());
            NumberFieldDescriptor descriptor = fromXml instanceof NumberFieldDescriptor ? (NumberFieldDescriptor) fromXml : null;
            for (ThirdPartyPledge thirdPartyPledge : asset.getThirdPartyPledges())
            {
                // Both the limit and the reduced limit are converted from the pledge's own
                // currency. Each one is checked right after it is set, so a failure leaves any
                // later pledge untouched.
                thirdPartyPledge.setLimitFixedAmountBCCY(exchange(thirdPartyPledge.getLimitFixedAmount(), thirdPartyPledge.getCurrency()));
                checkBCCYAmount(descriptor, thirdPartyPledge.getLimitFixedAmountBCCY(), "cscollateral/LimitFixedAmountBCCYOutOfRange");
                thirdPartyPledge.setReducedlimitFixedAmountBCCY(exchange(thirdPartyPledge.getReducedLimitFixedAmount(), thirdPartyPledge.getCurrency()));
                checkBCCYAmount(descriptor, thirdPartyPledge.getReducedlimitFixedAmountBCCY(), "cscollateral/ReducedLimitFixedAmountBCCYOutOfRange");
            }
        }
    }

    /**
     * Tests whether an amount fits a NUMBER(dbLength, dbScale) column, and silently passes when
     * either the descriptor or the amount is null. The integer digits are precision minus scale.
     * With dbLength 17 and dbScale 2, 15 integer digits are allowed. The amount 1234.5 has
     * precision 5 and scale 1, so it has 4 integer digits and passes. A value below one, such as
     * 0.001 (precision 1, scale 3), gives a negative digit count and always passes this test.
     */
    private void checkBCCYAmount(NumberFieldDescriptor descriptor, BigDecimal amount, String univId)
    {
        if (descriptor == null || amount == null)
        {
            return;
        }
        if ((descriptor.getDbLength() - descriptor.getDbScale()) < (amount.precision() - amount.scale()))
        {
            logger.error("invalid integer: amount = {}, precision = {}, scale = {}, descriptor length = {}, descriptor scale = {}",
                    amount.toPlainString(), amount.precision(), amount.scale(), descriptor.getDbLength(), descriptor.getDbScale());
            throw new ValidationException(univId, false);
        }
        // The trailing amount.scale() characters of the plain string are the fraction digits, and
        // the part after the first dbScale of them must parse to zero. With dbScale 2, the amount
        // 12.3400 yields "3400" and then "00", so it passes. The amount 12.3456 yields "56" and is
        // rejected.
        String strAmount = amount.toPlainString();
        // the fraction digits beyond the allowed scale must all be zero
        if (descriptor.getDbScale() < amount.scale() && Long.parseLong(strAmount.substring(strAmount.length() - amount.scale()).substring(descriptor.getDbScale())) != 0L)
        {
            logger.error("invalid scale: amount = {}, precision = {}, scale = {}, descriptor length = {}, descriptor scale = {}",
                    amount.toPlainString(), amount.precision(), amount.scale(), descriptor.getDbLength(), descriptor.getDbScale());
            throw new ValidationException(univId, false);
        }
    }

    /**
     * The shared-item relation is held from both sides, so limits are converted on the items this
     * unit shares and on the units it impacts.
     */
    private void refreshSharedItemImpact(FunctionalUnit asset)
    {
        setFUSharedItemsImpAmount(asset.getHasSharedItemsWith());
        setFUSharedItemsImpAmount(asset.getImpactedFUs());
    }

    private void setFUSharedItemsImpAmount(Set<FunctionalUnitSharedItemsImp> sharedItems)
    {
        if (CollectionUtils.isNotEmpty(sharedItems))
        {
            for (FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp : sharedItems)
            {
                // Each item is converted using its own currency, not a currency of the functional
                // unit.
                functionalUnitSharedItemsImp.setLimitValueBCCY(exchange(functionalUnitSharedItemsImp.getLimitValue(), functionalUnitSharedItemsImp.getCurrency()));
            }
        }
    }

    /**
     * The InsuranceManager bean is looked up only when there is at least one insurance to refresh.
     */
    private void refreshInsurance(CollateralAsset asset)
    {
        if (CollectionUtils.isEmpty(asset.getInsurances()))
        {
            return;
        }

        InsuranceManager insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);
        for (Insurance insurance : asset.getInsurances())
        {
            // The base-currency amount is set before refreshInsurance is called, so it is already
            // on the entity when that call runs.
            insurance.setInsuranceAmountBCCY(exchange(insurance.getInsuranceAmount(), insurance.getCurrency()));
            insuranceManager.refreshInsurance(insurance, false);
        }
    }

    /**
     * This is the single conversion point for the class. Value and currency go unchanged to the
     * RateHelper singleton, so null values are handled however RateHelper handles them.
     */
    private BigDecimal exchange(BigDecimal value, String currency)
    {
        return RateHelper.getInstance().exchange(value, currency);
    }

    /**
     * A transient asset (null id) cannot be queried and is returned as is, and so is an asset
     * whose five collections are all initialized. Otherwise one query by id joins only the
     * uninitialized collections. Only those collections are copied from the first result onto the
     * given instance, so already loaded collections, including any in-memory changes, are kept. If
     * the query finds nothing, the asset is returned with its collections untouched.
     */
    private FunctionalUnit fetchAsset(FunctionalUnit asset)
    {
        boolean collateralOk = Hibernate.isInitialized(asset.getCollaterals());
        boolean thirdPartyPledgesOk = Hibernate.isInitialized(asset.getThirdPartyPledges());
        boolean insurancesOk = Hibernate.isInitialized(asset.getInsurances());
        boolean impactedFUsOk = Hibernate.isInitialized(asset.getImpactedFUs());
        boolean hasSharedItemsWithOk = Hibernate.isInitialized(asset.getHasSharedItemsWith());

        if (asset.getId() == null || (collateralOk && thirdPartyPledgesOk && insurancesOk && impactedFUsOk && hasSharedItemsWithOk))
        {
            return asset;
        }

        // The named parameter "assetId" in this expression must match the key put into params
        // below.
        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("assetId", asset.getId());
        List<Join> joins = Lists.newArrayList();
        if (!collateralOk)
        {
            joins.add(new Join("collaterals"));
        }
        if (!thirdPartyPledgesOk)
        {
            joins.add(new Join("thirdPartyPledges"));
        }
        if (!insurancesOk)
        {
            joins.add(new Join("insurances"));
        }
        if (!impactedFUsOk)
        {
            joins.add(new Join("impactedFUs"));
        }
        if (!hasSharedItemsWithOk)
        {
            joins.add(new Join("hasSharedItemsWith"));
        }

        // The query adds a join only for a collection that is flagged as not loaded, and the copy
        // step below tests the same flags, so the two sets always match.
        List<FunctionalUnit> assets = crudManager.findByExpression(FunctionalUnit.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(assets))
        {
            if (!collateralOk)
            {
                asset.setCollaterals(assets.get(0).getCollaterals());
            }
            if (!thirdPartyPledgesOk)
            {
                asset.setThirdPartyPledges(assets.get(0).getThirdPartyPledges());
            }
            if (!insurancesOk)
            {
                asset.setInsurances(assets.get(0).getInsurances());
            }
            if (!impactedFUsOk)
            {
                asset.setImpactedFUs(assets.get(0).getImpactedFUs());
            }
            if (!hasSharedItemsWithOk)
            {
                asset.setHasSharedItemsWith(assets.get(0).getHasSharedItemsWith());
            }
        }

        return asset;
    }

    /**
     * This is the general-asset variant and covers only collaterals, third-party pledges and
     * insurances. The same rules apply: a transient or fully loaded asset is returned untouched,
     * and only collections that were not loaded are replaced, from the first query result.
     */
    private CollateralAsset fetchAsset(CollateralAsset asset)
    {
        boolean collateralOk = Hibernate.isInitialized(asset.getCollaterals());
        boolean thirdPartyPledgesOk = Hibernate.isInitialized(asset.getThirdPartyPledges());
        boolean insurancesOk = Hibernate.isInitialized(asset.getInsurances());

        if (asset.getId() == null || (collateralOk && thirdPartyPledgesOk && insurancesOk))
        {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("assetId", asset.getId());
        List<Join> joins = Lists.newArrayList();
        if (!collateralOk)
        {
            joins.add(new Join("collaterals"));
        }
        if (!thirdPartyPledgesOk)
        {
            joins.add(new Join("thirdPartyPledges"));
        }
        if (!insurancesOk)
        {
            joins.add(new Join("insurances"));
        }

        List<CollateralAsset> assets = crudManager.findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(assets))
        {
            if (!collateralOk)
            {
                asset.setCollaterals(assets.get(0).getCollaterals());
            }
            if (!thirdPartyPledgesOk)
            {
                asset.setThirdPartyPledges(assets.get(0).getThirdPartyPledges());
            }
            if (!insurancesOk)
            {
                asset.setInsurances(assets.get(0).getInsurances());
            }
        }

        return asset;
    }
}
