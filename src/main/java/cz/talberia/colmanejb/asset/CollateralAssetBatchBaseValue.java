package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Depreciation and base-value calculation for collateral assets. Movable asset base values are the
 * sum of their item values; other and security assets sum the stored item values without
 * recalculating them.
 */
@Stateless
@LocalBean
public class CollateralAssetBatchBaseValue {

  private static final Logger lOGGER = LoggerFactory.getLogger(CollateralAssetBatchBaseValue.class);

  @EJB
  private CrudManager                 crudManager;
  @EJB
  private CodeListManager             codeListManager;
  @EJB
  private ValuationManager            valuationManager;
  @EJB
  private CollateralAssetBatchHelper  collateralAssetBatchHelper;
  @EJB
  private SystemPropertyManager       systemPropertyManager;
  @EJB
  private CSNotificationManager       notificationManager;
  @EJB
  private CollateralAssetBatchManager collateralAssetBatchManager;


  /**
   * After asset creation assetItems list containes just ids, but the base value is calculated from joined entities. So we
   * need to call fetching methods to reload join values.
   *
   * @param asset
   * @return asset with calculated base value
   */
  public CollateralAsset calculateBaseValueForActivation(CollateralAsset asset) {
    asset = CollateralAssetBatchHelper.getImplementation(asset);
    if (asset instanceof MovableAsset) {
      MovableAsset movableAsset = (MovableAsset) asset;
      // No-item movable assets are returned unchanged here; their base value is not summed from
      // items.
      if (!isNoItemsAssetType(movableAsset)) {
        return calculateBaseValue((MovableAsset) asset);
      }
    } else if (asset instanceof OtherAsset) {
      return calculateBaseValue((OtherAsset) asset);
    } else if (asset instanceof SecurityAsset) {
      return calculateBaseValue((SecurityAsset) asset);
    }
    return asset;
  }

  /**
   * Sum the new values of asset items.
   *
   * @param asset
   * @return the asset with calculated base value
   */
  public CollateralAsset calculateBaseValue(MovableAsset asset) {

    // find asset items - my be not fetched for activation
    fetchMovableAssetItems(asset);

    // A null or empty item collection leaves the base value as it was instead of setting it to
    // zero.
    if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
      BigDecimal sumValue = BigDecimal.ZERO;
      for (CollateralAssetItem assetItem : asset.getAssetItems()) {
        if (assetItem instanceof MovableAssetItem) {
          // Each item is recalculated before its value is added, so the sum uses fresh depreciated
          // values. Items that are not MovableAssetItem add nothing to the sum.
          calculateMovableAssetItemDepreciation((MovableAssetItem) assetItem);
          if (assetItem.getValue() != null) {
            sumValue = sumValue.add(assetItem.getValue());
          }
        }
      }
      asset.setBaseValue(sumValue);
    }
    return asset;
  }

  /**
   * Sum the base values of asset items.
   *
   * @param asset
   * @return the asset with calculated base value
   */
  public CollateralAsset calculateBaseValue(OtherAsset asset) {
    // find asset items - my be not fetched for activation
    asset = fetchOtherAssetItems(asset);

    if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
      BigDecimal sumValue = BigDecimal.ZERO;
      for (CollateralAssetItem assetItem : asset.getAssetItems()) {
        if (assetItem.getValue() != null) {
          sumValue = sumValue.add(assetItem.getValue());
        }
      }
      asset.setBaseValue(sumValue);
    }
    return asset;
  }

  private OtherAsset fetchOtherAssetItems(OtherAsset asset) {
    // Reloads only persisted assets whose item collection is still lazy. If the query finds
    // nothing, the collection stays as it was.
    if (asset.getId() != null && !Hibernate.isInitialized(asset.getAssetItems())) {
      Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
      Map<String, Object> params = new HashMap<>();
      params.put("assetId", asset.getId());
      List<Join> joins = Lists.newArrayList(new Join("assetItems"));

      // The query returns a separate instance; only its item collection is copied onto the given
      // asset.
      List<OtherAsset> assets = crudManager.findByExpression(OtherAsset.class, filter, null, params, joins, null, null, false);
      if (CollectionUtils.isNotEmpty(assets)) {
        asset.setAssetItems(assets.get(0).getAssetItems());
      }
    }
    return asset;
  }

    /**
     * Find if the asset has no item type.
     * Such asset has one asset item, with same data.
     *
     * @param asset
     * @return true if no item type
     */
    private boolean isNoItemsAssetType(MovableAsset asset) {
        return "no_item".equals(asset.getCollateralTypeSettings().getAssetItemType());
    }


    /**
     * Returns code element for depreciation group.
     *
     * @param asset
     * @return code element for depreciation group of the asset
     */
    public CodeElement getDepreciationGroup(MovableAsset asset) {
        if ((asset != null) && (asset.getDepreciationGroup() != null)) {
            return codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_DepreciationGroup", asset.getDepreciationGroup());
        }
        return null;
    }


    private boolean need1561Notification (MovableAsset asset) {
        Integer validityExpirationDays = null;
        try {
            // A missing or non-numeric property makes parseInt throw NumberFormatException, so no
            // 1561 notification is sent.
            validityExpirationDays = Integer.parseInt(systemPropertyManager.getPropertyValueAsString("cscollateral", "CollateralAsset", "NotifyBeforemaximumAssetEconomicValidityExpiresDays"));
        } catch (NumberFormatException exception) {
            return false;
        }

        if (asset != null && validityExpirationDays != null && asset.getMaximumAssetEconomicValidity() != null) {
            // Counts days from the start of today to 1 January of the validity year. The
            // notification fires only on the exact day the count equals the property; with 30 it
            // fires once, when 30 days remain.
            int daysRemaining = Days.daysBetween(new DateTime().withTimeAtStartOfDay(), new DateTime(asset.getMaximumAssetEconomicValidity(), 1, 1, 0, 0)).getDays();
            if (daysRemaining == validityExpirationDays) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    /**
     * Sends notifications of codes 1561 and 1562.
     *
     * @param notification
     * @param asset
     */
    private void sendNotification(String notification, MovableAsset asset) {
        if (StringUtils.isEmpty(notification)) {
            return;
        }
        MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
        // Codes other than 1561 and 1562 are ignored.
        switch (notification) {
            case "1561":
                String validityExpirationDays = systemPropertyManager.getPropertyValueAsString("cscollateral", "CollateralAsset", "NotifyBeforemaximumAssetEconomicValidityExpiresDays");
                Map<String, Object> customAttrs = new HashMap<String, Object>();
                // Carries the raw property string, the same value need1561Notification matched
                // against.
                customAttrs.put("remainingDays", validityExpirationDays);
                notificationManager.fireNotification(notification, (BusinessEntityHolder) asset, customAttrs, executionContext);
                break;
            case "1562":
                notificationManager.fireNotification(notification, (BusinessEntityHolder) asset, executionContext);
                break;
        }
    }


  /**
   * Calculate the new base value of the asset. If diminution is not in progress.
   *
   * @param asset
   * @return true if asset was reevaluated
   */
  public boolean depreciation(MovableAsset asset, boolean eodMode) {

    // find asset items - may be not fetched for activation
    if (!eodMode) {
      fetchMovableAssetItems(asset);
    }

    // Checked before any early return, so the 1561 notification can go out even for assets that
    // are not depreciated afterwards.
    if (need1561Notification(asset)) {
      sendNotification("1561", asset);
    }

    boolean noItemsAssetType = isNoItemsAssetType(asset);

    CodeElement depreciationGroup = getDepreciationGroup(asset);
    // Without a depreciation group reference name, the asset is not depreciated.
    if ((depreciationGroup == null) || (depreciationGroup.getReferenceName() == null)) {
      return false;
    } else {
      // no item assets of depreciation group 7 are not depreciated
      if (noItemsAssetType && "7".equals(depreciationGroup.getReferenceName())) {
        return false;
      }
    }

    BigDecimal baseValue = asset.getBaseValue();
    if (baseValue != null) {
      String baseCurrency = RateHelper.getInstance().getBaseCurrency();
      // The conversion is only for the limit comparison; the asset's own base value and currency
      // are not changed here.
      if (!baseCurrency.equals(asset.getCurrency())) {
        baseValue = RateHelper.getInstance().exchange(asset.getCurrency(), baseCurrency, asset.getBaseValue());
      }
      if (asset.getCollateralTypeSettings().getDepreciationBaseValueLimit() != null
          && baseValue.compareTo(asset.getCollateralTypeSettings().getDepreciationBaseValueLimit()) > 0) {
        // Assets worth more than the limit in base currency are not depreciated.
        return false;
      }
    }

    // the economic validity of the asset has expired
    boolean isExpiring = asset.getMaximumAssetEconomicValidity() != null
        && asset.getMaximumAssetEconomicValidity() <= new DateTime(collateralAssetBatchHelper.getToday()).getYear();
    if (isExpiring && asset.getBaseValue() != null && BigDecimal.ZERO.compareTo(asset.getBaseValue()) == 0) {
      return false;
    }

    // if the value is low, enough for depreciation, but not zero already
    if (baseValue != null && asset.getCollateralTypeSettings().getDepreciationBaseValueLimit() != null
        && baseValue.compareTo(asset.getCollateralTypeSettings().getDepreciationBaseValueLimit()) < 0
        && BigDecimal.ZERO.compareTo(baseValue) < 0) {

      // Reached only when the base-currency value is positive and strictly below the limit. A
      // value equal to the limit, or an asset with no limit configured, falls through to return
      // false.
      if (collateralAssetBatchHelper.isAssetModeling(asset)) {
        // we skip modeling assets
        return false;
      }

      // go on with modifying the base value (new valuation created)
      if (needEvaluation(asset) || noItemsAssetType) {

        // the base value varies
        Date today = collateralAssetBatchHelper.getToday();

        // Kept so it can be restored when no valuation is created below.
        BigDecimal oldBaseValue = asset.getBaseValue();

        if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {

          BigDecimal sumValue = BigDecimal.ZERO;
          for (CollateralAssetItem assetItem : asset.getAssetItems()) {
            assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
            if (assetItem instanceof MovableAssetItem) {
              if (((MovableAssetItem) assetItem).getCurrentValuationPrice() != null) {
                sumValue = sumValue.add(((MovableAssetItem) assetItem).getCurrentValuationPrice());
              }
            }
          }
          // The base value is replaced by the sum of current item prices before the evaluation is
          // created from the asset.
          asset.setBaseValue(sumValue);
        }

        // calculate the base value for No item assets (base value = evaluation price)
        if (hasValidValuation(asset) && (!noItemsAssetType || calculateNoItemAssetDepreciation(asset))) {
          // The evaluation is built from the asset as it stands, including the base value set just
          // above.
          Evaluation evaluation = valuationManager.createT8Evaluation(asset, today);
          valuationManager.updateAssetOnEvaluationInsert(evaluation, eodMode);
          // now we don't need a valuation collection reload from database, but it can be useful for
          // the updated valuation to be one in the collection
          asset.getValuations().add(evaluation);

          //1562 notification
          if (isExpiring && BigDecimal.ZERO.compareTo(evaluation.getBaseValue()) == 0) {
            // 1562 is sent only when economic validity has expired and the new evaluation brings
            // the value to zero.
            sendNotification("1562", asset);
          }

          return true;
        } else {
          // no new valuation, so the original base value is restored
          asset.setBaseValue(oldBaseValue);
        }
      } // need evaluation
      // nothing changed
      return false;
    }
    // nothing changed
    return false;
  }

  /**
   * Check the valuations if there is some valid valuation.
   *
   * @param asset
   * @return true if asset has valid valuation
   */
  private boolean hasValidValuation(MovableAsset asset) {
    boolean hasValidEvaluation = false;
    if (!Hibernate.isInitialized(asset.getValuations())) {
      // A lazy valuation collection is replaced by a freshly fetched set before it is iterated.
      List<Evaluation> result = EJBHelper.getInstance().getEjb(CollateralAssetManager.class).fetchValuations(asset.getId());
      asset.setValuations(new HashSet<Evaluation>(result));
    }
    for (Evaluation evaluation : asset.getValuations()) {
      // Valid means state "Active" and an evaluation type other than "H", compared without regard
      // to case.
      if ("Active".equals(evaluation.getState()) && !"H".equalsIgnoreCase(evaluation.getEvaluationType())) {
        hasValidEvaluation = true;
        break;
      }
    }
    return hasValidEvaluation;
  }

  /**
   * Count the sum of depreciated values by rates.
   *
   * @param asset
   * @return true, if there was any deviation of calculated depreciated base value and existing base value
   */
  private boolean needEvaluation(MovableAsset asset) {
    boolean result = false;
    BigDecimal sum = BigDecimal.ZERO;
    for (CollateralAssetItem assetItem : asset.getAssetItems()) {
      assetItem = CollateralAssetBatchHelper.getImplementation(assetItem);
      if (assetItem instanceof MovableAssetItem) {
        MovableAssetItem movableAssetItem = (MovableAssetItem) assetItem;
        // Sums prices as they were before this loop recalculates them; an item not valued yet adds
        // nothing, as in depreciation's sum.
        if (movableAssetItem.getCurrentValuationPrice() != null) {
          sum = sum.add(movableAssetItem.getCurrentValuationPrice());
        }
        // Uses non-short-circuit |= so every item is recalculated, even after one has already
        // reported a change.
        result |= calculateMovableAssetItemDepreciation(movableAssetItem);
      }
    }
    // for no items modifying the asset base value is allowed during calculations, so it cannot be the same
    // as asset item sum
    BigDecimal originalSum = BigDecimal.ZERO;
    if (asset != null && asset.getBaseValue() != null) {
      originalSum = asset.getBaseValue();
    }
    // True if any item changed, or if the stored base value (null counts as zero) differs from the
    // item sum taken before recalculation.
    return originalSum.compareTo(sum) != 0 || result;
  }

  /**
   * Finds how many years from todate we have to charge not depreciated value
   *
   * @param valueDate
   * @param today
   * @return differnce in years
   */
  private int getYears(Date valueDate, Date today) {
    int years = 0;
    if (valueDate != null) {
      // A null value date gives 0 years, and getEvaluationBaseValue then returns the price
      // unchanged.
      years = CSDateRuleUtil.getDifferenceInYearsWithCheck(today, valueDate);
    }
    return years;
  }

  /**
   * Calculate depreciation of asset item.
   *
   * @param assetItem
   * @return if item depreciation was successful.
   */
  public Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem) {
    Date today = collateralAssetBatchHelper.getToday();
    return calculateMovableAssetItemDepreciation(assetItem, today);
  }

  /**
   * Return first expired year
   *
   * @param asset
   * @return
   */
  public Date getMaximumAssetEconomicValidity(MovableAsset asset) {
    // use the latest year of manufacture among the asset items
    if (!Hibernate.isInitialized(asset.getAssetItems())) {
      collateralAssetBatchManager.fetchAssetItems(asset);
    }
    if (asset != null && !CollectionUtils.isEmpty(asset.getAssetItems())) {
      // With a single item, that item's year is used as is.
      Integer maximumYearOfManufacture = ((MovableAssetItem) asset.getAssetItems().iterator().next()).getYearOfManufacture();
      if (asset.getAssetItems().size() > 1) {
        try {
          // With several items, the latest non-null year wins. If no item has a year, get() throws
          // and the method returns null.
          maximumYearOfManufacture = ((MovableAssetItem) asset.getAssetItems()
                  .stream()
                  .filter(item -> item instanceof MovableAssetItem)
                  .filter(item -> ((MovableAssetItem) item).getYearOfManufacture() != null)
                  .max((item1, item2) -> Integer.compare(((MovableAssetItem) item1).getYearOfManufacture(), ((MovableAssetItem) item2).getYearOfManufacture()))
                  .get()).getYearOfManufacture();
        } catch (Exception exception) {
          return null;
        }
      }

      if (maximumYearOfManufacture == null) {
        return null;
      }
      Integer lifeCycle = asset.getCollateralTypeSettings().getDepreciationAssetEconomicLifeCycle();
      if (lifeCycle == null) {
        return null;
      }
      Calendar calendar = Calendar.getInstance();
      // clear() resets every field, so the result is midnight on 1 January of the computed year.
      // Year of manufacture Y with life cycle 8 gives 1 January of Y+8.
      calendar.clear();
      calendar.set(Calendar.YEAR, maximumYearOfManufacture + lifeCycle);
      return calendar.getTime();
    }
    return null;
  }

  /**
   * Calculate depreciation of asset item in different period.
   * Value = max(0, "PurchasePrice" - "PurchasePrice" x max("DepreciationPercentage" x "AgeOfAssetInYears", "YearsToEconomicValidity"))
   *
   * @param assetItem
   * @return if item depreciation was successful.
   */
  public Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem, Date evaluationDate) {
    // Old price is captured before any change. A null old price makes the item count as changed.
    BigDecimal oldPrice = assetItem.getCurrentValuationPrice() == null ? null : new BigDecimal(assetItem.getCurrentValuationPrice().toPlainString());
    // asset with configuration data is needed
    assetItem = fetchMovableAssetItem(assetItem);
    // Asset is loaded through the entity manager by the unproxied asset id so its depreciation
    // group and type settings are available.
    MovableAsset asset = crudManager.getEntityManager().find(MovableAsset.class, EntityUtil.unproxy(assetItem.getAsset()).getId());

    // find correct depreciation percentage
    BigDecimal annualReduction = getEvaluationDeprectaionPercentage(asset);
    if (annualReduction == null) {
      return false;
    }

    Date maximumAssetEconomicValidity = getMaximumAssetEconomicValidity(asset);
    if (maximumAssetEconomicValidity == null) {
      // Without a computable validity date, the evaluation date is used, so the validity term
      // compares that date with itself.
      maximumAssetEconomicValidity = evaluationDate;
    }

    // count depreciated value
    BigDecimal currentValuationPrice = calculateDepreciatedBaseValue(assetItem.getPurchasePrice(),
        annualReduction,
        CSDateRuleUtil.getDifferenceInYears(maximumAssetEconomicValidity, evaluationDate),
        CSDateRuleUtil.getDifferenceInYears(assetItem.getValueDate(), evaluationDate));

    //rounding
    if (asset.getCurrency() != null) {
      currentValuationPrice = RateHelper.getInstance().round(asset.getCurrency(), currentValuationPrice);
    }

    if (oldPrice == null || (currentValuationPrice != null && currentValuationPrice.compareTo(oldPrice) != 0)) {
      // if there is difference or the item has no old value
      assetItem.setCurrentValuationPrice(currentValuationPrice);
      // Value mirrors the current valuation price; calculateBaseValue(MovableAsset) sums it.
      assetItem.setValue(assetItem.getCurrentValuationPrice());
      if (assetItem.getPurchasePrice() != null) {
        // Valuation date is stamped only when a purchase price exists.
        assetItem.setValuationDate(evaluationDate);
      }
      return true;
    }
    else {
      // Unchanged price still returns false, but a zero purchase price forces value and price to
      // zero.
      if (assetItem.getPurchasePrice() != null && assetItem.getPurchasePrice().compareTo(BigDecimal.ZERO)==0) {
        // zero purchase price forces zero values
        assetItem.setValue(BigDecimal.ZERO);
        assetItem.setCurrentValuationPrice(BigDecimal.ZERO);
      }
    }
    return false;
  }

  /**
   * Return depreciated value
   *
   * @param originalBaseValue
   * @param annualReduction
   * @param economicValidityYears
   * @param aliveYears
   * @return depreciated value
   */
  private BigDecimal calculateDepreciatedBaseValue(BigDecimal originalBaseValue, BigDecimal annualReduction, int economicValidityYears, int aliveYears) {

    if (originalBaseValue == null) {
      return originalBaseValue;
    }

    BigDecimal result = originalBaseValue;

    BigDecimal validityYears = new BigDecimal(economicValidityYears);
    BigDecimal liveYears = new BigDecimal(aliveYears);

    // Value = max(0, P − P × max(rate × aliveYears, validityYears)). P=100000, rate 0.2, alive 3,
    // validity 0 gives 100000 − 60000 = 40000. Any validityYears of 1 or more makes the multiplier
    // at least 1, so the result is 0.
    result = BigDecimal.ZERO.max(originalBaseValue.subtract(originalBaseValue.multiply(annualReduction.multiply(liveYears).max(validityYears))));

    return result;
  }


  /**
   * Calculates base value for asset of no item type, when the evaluation price exist.
   *
   * @param asset
   * @return true if reevaluation was successful (updated base value)
   */
  public Boolean calculateNoItemAssetDepreciation(CollateralAsset asset) {
    CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(asset);
    // A null base value is compared as zero.
    BigDecimal oldPrice = collateralAsset.getBaseValue() == null ? BigDecimal.ZERO : new BigDecimal(collateralAsset.getBaseValue().toPlainString());

    BigDecimal percentage = getEvaluationDeprectaionPercentage((MovableAsset) collateralAsset);
    if (percentage == null) {
      return false;
    }

    int years = this.getYears(((MovableAsset) asset).getEvaluationPriceDate(), collateralAssetBatchHelper.getToday());

    BigDecimal currentValuationPrice = getEvaluationBaseValue(((MovableAsset) asset).getEvaluationPrice(),
        percentage,
        years);

    //rounding
    if (collateralAsset.getCurrency() != null) {
      currentValuationPrice = RateHelper.getInstance().round(collateralAsset.getCurrency(), currentValuationPrice);
    }

    // The base value is written, and true returned, only for a non-null price that differs from
    // the old one.
    if (currentValuationPrice != null && currentValuationPrice.compareTo(oldPrice) != 0) {
      asset.setBaseValue(currentValuationPrice);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Return depreciated base value
   *
   * @param originalBaseValue
   * @param annualReduction
   * @param years
   * @return
   */
  public BigDecimal getEvaluationBaseValue(BigDecimal originalBaseValue, BigDecimal annualReduction, int years) {
    // A null price, or zero or negative years, returns the price unchanged.
    if (originalBaseValue != null && years > 0) {
      BigDecimal y = BigDecimal.valueOf(years);
      // P × (1 − rate × years), rounded to scale 4 and floored at zero. 50000, 0.1, 3 years gives
      // 35000.0000; 0.1 for 12 years gives 0.
      BigDecimal depreciatedValue = originalBaseValue.multiply(BigDecimal.ONE.subtract(annualReduction.multiply(y))).setScale(4, RoundingMode.HALF_UP);
      return depreciatedValue.max(BigDecimal.ZERO);
    }

    return originalBaseValue;
  }

  /**
   * Return depreciation percentage
   *
   * @param asset
   * @return
   */
  public BigDecimal getEvaluationDeprectaionPercentage(MovableAsset asset) {
    // Returns a zero rate, never null, when the group is missing, the prefix is absent or the
    // number does not parse.
    BigDecimal result = BigDecimal.ZERO;
    if (asset != null && asset.getDepreciationGroup() != null) {
      final String PREFIX = "DepreciationPercentage:";

      // Find in codelist the depreciation in given groupId
      CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_DepreciationGroup", asset.getDepreciationGroup());

      if (codeElement != null && StringUtils.isNotEmpty(codeElement.getDescription()) && codeElement.getDescription().startsWith(PREFIX)) {
        String percentage = codeElement.getDescription().substring(PREFIX.length());
        try {
          percentage = percentage.replaceAll(",", ".");
          // A decimal comma is accepted: "DepreciationPercentage:12,5" becomes 12.5 / 100 =
          // 0.1250. Dividing by 100 always terminates, so the divide without a MathContext cannot
          // throw.
          result = new BigDecimal(percentage).divide(NullSafeBigDecimalMethod.HUNDRED).setScale(4, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
          lOGGER.error("{} percentage problem: {}", codeElement.getDescription(), e.getClass().getName());
        }
      }
    }
    return result;
  }


  private MovableAssetItem fetchMovableAssetItem(MovableAssetItem movableAssetItem) {
    // Reloads only persisted items whose asset is still lazy; the loaded asset is set onto the
    // given item.
    if (movableAssetItem.getId() != null && !Hibernate.isInitialized(movableAssetItem.getAsset())) {
      // find asset with configuration from database
      Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
      Map<String, Object> params = new HashMap<>();
      params.put("entityId", movableAssetItem.getId());
      List<Join> joins = Lists.newArrayList(new Join("asset"));
      List<MovableAssetItem> assets = crudManager.findByExpression(MovableAssetItem.class, filter, null, params, joins, null, null, false);
      if (CollectionUtils.isNotEmpty(assets)) {
        movableAssetItem.setAsset(assets.get(0).getAsset());
      }
    }
    return movableAssetItem;
  }


  private MovableAsset fetchMovableAssetItems(MovableAsset asset) {
    if (asset.getId() != null && !Hibernate.isInitialized(asset.getAssetItems())) {
      Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
      Map<String, Object> params = new HashMap<>();
      params.put("assetId", asset.getId());
      List<Join> joins = Lists.newArrayList(new Join("assetItems"));

      List<MovableAsset> assets = crudManager.findByExpression(MovableAsset.class, filter, null, params, joins, null, null, false);
      if (CollectionUtils.isNotEmpty(assets)) {
        asset.setAssetItems(assets.get(0).getAssetItems());
      }
    }
    return asset;
  }

  /**
   * Sum the base values of asset items.
   *
   * @param asset
   * @return the asset with calculated base value
   */
  public CollateralAsset calculateBaseValue(SecurityAsset asset) {
    // find asset items - my be not fetched for activation
    asset = fetchSecurityAssetItems(asset);

    if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
      BigDecimal sumValue = BigDecimal.ZERO;
      for (CollateralAssetItem secassetItem : asset.getAssetItems()) {
        if (secassetItem.getValue() != null) {
          sumValue = sumValue.add(secassetItem.getValue());
        }
      }
      asset.setBaseValue(sumValue);
    }
    return asset;
  }


  private SecurityAsset fetchSecurityAssetItems(SecurityAsset asset) {
    if (asset.getId() != null && !Hibernate.isInitialized(asset.getAssetItems())) {
      Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
      Map<String, Object> params = new HashMap<>();
      params.put("assetId", asset.getId());
      List<Join> joins = Lists.newArrayList(new Join("assetItems"));

      List<SecurityAsset> assets = crudManager.findByExpression(SecurityAsset.class, filter, null, params, joins, null, null, false);
      if (CollectionUtils.isNotEmpty(assets)) {
        asset.setAssetItems(assets.get(0).getAssetItems());
      }
    }
    return asset;
  }

}
