package cz.talberia.colmanejb.valuation;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.history.EvaluationHistory;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.ExpertOpinion;
import cz.talberia.colman.model.valuation.Reduction;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManagerHelper;
import cz.talberia.colmanapi.fequency.FrequencyContainer;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.message.InformationMessage;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Stateless bean for evaluations of collateral assets: saving, choosing the actual valuation,
 * invalidation on insert and delete, history, the modelling price notification and the valuator
 * rotation flags.
 */
@Stateless
public class ValuationManagerBean extends AbstractManager implements ValuationManager {
    private static final Logger logger = LoggerFactory.getLogger(ValuationManagerBean.class);

    /**
     * Fixed evaluator names written by getEvaluator for T7 and T8 evaluations.
     */
    private static final String EVALUATOR_T7 = "Bulk evaluation";
    private static final String EVALUATOR_T8 = "Automatic depreciation";

    /** Active evaluations that are neither H nor W1 (those that can be the actual one). */
    private static final Predicate<Evaluation> ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE = e -> isActiveOfType(e, false, "H", "W1");
    /** Active evaluations that are neither H nor T8. */
    private static final Predicate<Evaluation> ACTIVE_NON_H_NON_T8_EVALUATION_PREDICATE = e -> isActiveOfType(e, false, "H", "T8");
    /** Active H evaluations. */
    private static final Predicate<Evaluation> ACTIVE_H_ONLY_EVALUATION_PREDICATE = e -> isActiveOfType(e, true, "H");
    /** Active T8 evaluations. */
    private static final Predicate<Evaluation> ACTIVE_T8_EVALUATION_PREDICATE = e -> isActiveOfType(e, true, "T8");

    /** Reverse of LATEST_FIRST_ORDERING: the oldest valuation first, nulls last. */
    private static final Comparator<Evaluation> OLDEST_FIRST_ORDERING = Comparator
            .comparing(Evaluation::getEvaluationFinishedDate, Comparator.nullsLast(Comparator.<Date>naturalOrder()))
            .thenComparing(Evaluation::getCreateTime, Comparator.nullsLast(Comparator.<Date>naturalOrder()))
            .thenComparing(Evaluation::getId, Comparator.nullsLast(Comparator.<Long>naturalOrder()));
    /**
     * Ordering with the last valuation first: evaluationFinishedDate desc, createTime desc, id desc,
     * nulls first, as the query of findNewActualValuation orders on Oracle.
     */
    private static final Comparator<Evaluation> LATEST_FIRST_ORDERING = OLDEST_FIRST_ORDERING.reversed();

    private static boolean isActiveOfType(Evaluation evaluation, boolean include, String... types) {
        return evaluation != null && "Active".equals(evaluation.getState())
                && Arrays.asList(types).contains(evaluation.getEvaluationType()) == include;
    }

    @EJB private CollateralAssetManager collateralAssetManager;
    @EJB private CollateralAssetBatchManager collateralAssetBatchManager;
    @EJB private ChangeItemManager changeItemManager;
    @EJB private SystemPropertyManager systemPropertyManager;
    @EJB private CSNotificationManager notificationManager;
    @EJB private UniversalLanguageManager universalLanguageManager;
    @EJB private UserManager userManager;
    @EJB private CSBatchManager batchManager;
    @EJB private DescriptionManagerHelper descriptionManagerHelper;
    @EJB private CodeListManager codeListManager;

    private void checkHaircutValue(Evaluation valuation, MethodExecutionContext executionContext) {
        String maxHaircutUnivId = "cscollateral/valuationErrHaircutTooBig";
        // Applies only to H evaluations whose warning was not already accepted. Both haircut and
        // maximum must be non-null then.
        if ("H".equals(valuation.getEvaluationType()) && !executionContext.isWarningAccepted(maxHaircutUnivId)) {
            BigDecimal maxHaircut = valuation.getCollateralAsset().getCollateralTypeSettings().getMaxHaircut();

            if (valuation.getHaircutValue().compareTo(maxHaircut) > 0) {
                Boolean hasRight = collateralAssetManager.hasRightForOverrideMaxHaircut(executionContext);
                // The message parameter is the maximum as a percentage: 0.35 becomes "35". The
                // boolean says whether the user may override.
                throw new ValidationException(maxHaircutUnivId, hasRight.booleanValue(),
                        new Object[] { maxHaircut.movePointRight(2).toPlainString() });
            }
        }
    }

    /**
     * saves to DB entity with its Items (without cascade)
     *
     * @param valuation
     *
     */
    @Override
    public Evaluation saveWithAssetItems(Evaluation valuation, MethodExecutionContext executionContext) {
        // Runs before the null check, on the values as submitted, because it tolerates a null
        // evaluation and must see the base value before any reset or save.
        doModelledPriceDifferenceMovableProcessing(valuation, executionContext);

        if (null == valuation) {
            return null;
        }
        // Runs before create time, evaluator or save are touched, so a rejected H evaluation
        // leaves no partial changes here.
        checkHaircutValue(valuation, executionContext);
        Date createDate = new Date();
        valuation.setCreateTime(createDate);
        CollateralAsset collAsset = valuation.getCollateralAsset();
        if (collAsset != null) {
            // The evaluation type must be non-null once an asset is present. H evaluations carry
            // no currency.
            if (valuation.getEvaluationType().equalsIgnoreCase("H")) {
                valuation.setEvaluationCurrency(null);
            }
            // reset haircut value if this is regular evaluation only
            if ((valuation.getId() == null) && (valuation.getEvaluationType().equalsIgnoreCase("N"))) {
                valuation.setHaircutValue(null);
            }

            // When this valuation will not become the actual one, asset items are reloaded and
            // refreshed from the database. This drops any unsaved in-memory changes to them before
            // the save. The set removes duplicates, and items must already have ids.
            if (!wouldBeNewActual(valuation) && CollectionUtils.isNotEmpty(collAsset.getAssetItems())) {
                Set<CollateralAssetItem> itemSet = Sets.newHashSet();
                for (CollateralAssetItem item : collAsset.getAssetItems()) {
                    item = getEntityManager().find(CollateralAssetItem.class, item.getId());
                    getEntityManager().refresh(item);
                    itemSet.add(item);
                }
                collAsset.getAssetItems().clear();
                collAsset.getAssetItems().addAll(itemSet);
            }

            // Without a user id in the context the system user's login is used. modifyEvaluator
            // below may still replace it for T7, T8 and functional-unit real estate evaluations.
            valuation.setEvaluator(userManager.findUserById(executionContext.getUserId() != null ? executionContext.getUserId() : User.SYSTEM_USER)
                                      .getLoginName());

            ExpertOpinion expertOpinion = valuation.getExpertOpinion();

            // No cascade here: the opinion is taken off before the valuation is saved, then saved
            // with its back reference. It is reattached only after the valuation exists, so the
            // opinion always points at the saved valuation.
            valuation.setExpertOpinion(null);
            save(valuation, executionContext);
            if (expertOpinion != null) {
                expertOpinion.setValuation(valuation);
                save(expertOpinion, executionContext);
                valuation.setExpertOpinion(expertOpinion);
            }

            // Inactive evaluations never update the asset.
            if (!RealEstateEvaluation.State.INACTIVE.toString().equals(valuation.getState())) {
                refreshAssetOnEvaluationInsert(valuation, executionContext);
            }

            // Both notifications are revoked after every save with an asset. The second call
            // passes its filter text as it stands.
            notificationManager.revokeNotification("3028", null, collAsset, executionContext);
            notificationManager.revokeNotification("3027", "'RETAIL', 'CMS'", collAsset, executionContext);
        }
        // Runs even when the asset is null, and only changes the evaluator field in memory
        // (withSave false).
        modifyEvaluator(valuation, false);
        return valuation;
    }

    /**
     * Refresh assets based on insertion of new evaluation. Includes save of asset
     *
     * @param valuation
     *            evaluation container
     */
    @Override
    public void refreshAssetOnEvaluationInsert(Evaluation valuation, MethodExecutionContext executionContext) {
        refreshAssetOnEvaluationInsert(valuation, false, executionContext);
    }

    @Override
    public void refreshAssetOnEvaluationInsert(Evaluation valuation, Boolean withMonitoringUpdate, MethodExecutionContext executionContext) {
        // Updates in memory first (eodMode false), then saves the asset with its current modeling
        // and refreshes it.
        updateAssetOnEvaluationInsert(valuation, false);
        CollateralAsset asset = valuation.getCollateralAsset();
        asset = collateralAssetManager.save(asset, valuation.getCollateralAsset().getCurrentModeling(), executionContext);
        collateralAssetBatchManager.refreshAssetWithSave(asset);
    }

    /**
     * Refresh assets based on removal of evaluation. Includes save of asset
     *
     * @param valuation
     *            evaluation container
     */
    @Override
    public void refreshAssetOnEvaluationRemove(Evaluation valuation, MethodExecutionContext executionContext) {
        // Annual rental income is captured before the refresh and T8 invalidation so it can be put
        // back afterwards.
        CollateralAsset collateralAsset = valuation.getCollateralAsset();
        // store original annualRentalIncomeCZK of the asset to restore it later
        BigDecimal originalAnnualRentalIncome = null;
        if (collateralAsset != null && collateralAsset instanceof FunctionalUnit) {
            originalAnnualRentalIncome = ((FunctionalUnit) collateralAsset).getAnnualRentalIncomeCZK();
        }

        // inactive real estate evaluation -> refresh the asset
        RealEstateEvaluation realEstateEvaluation = null;
        if (valuation instanceof RealEstateEvaluation) {
            realEstateEvaluation = (RealEstateEvaluation) valuation;
            if (realEstateEvaluation.getState().equalsIgnoreCase("Inactive")) {
                collateralAssetBatchManager.refreshAssetWithSave(collateralAsset);
            }
        }

        // Runs before the count below, so T8s marked inactive here affect whether any active
        // evaluation is left.
        invalidateT8ValuationsOnDelete(valuation);

        if (collateralAsset != null && collateralAsset instanceof FunctionalUnit) {
            // restore annualRentalIncomeCZK to asset
            ((FunctionalUnit) collateralAsset).setAnnualRentalIncomeCZK(originalAnnualRentalIncome);
        }

        // True only when no valuation left in the collection matches the predicate, in which case
        // the asset loses its actual valuation and values.
        boolean lastEvalDeleted = Collections2.filter(Lists.newArrayList(collateralAsset.getValuations()),
                ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE).isEmpty();

        if (lastEvalDeleted) {
            updateAssetOnEvaluationDelete(valuation, executionContext);
            collateralAssetManager.save(valuation.getCollateralAsset(), valuation.getCollateralAsset().getCurrentModeling(), executionContext);
            collateralAssetBatchManager.refreshAssetWithSave(valuation.getCollateralAsset());
        } else {
            Evaluation newActual = collateralAsset.getActualValuation();

            // update asset related to a new actual valuation if any
            if (newActual != null && (!newActual.equals(realEstateEvaluation))) {
                updateAssetAfterEvaluationDeleteWithNewActual(newActual, realEstateEvaluation, executionContext);
                collateralAssetManager.save(collateralAsset, collateralAsset.getCurrentModeling(), executionContext);
                collateralAssetBatchManager.refreshAssetWithSave(collateralAsset);
            }
        }
    }

    /**
     * Removes proxy wrapper of actual and valuations collections, if any.
     *
     * @param asset the asset
     */
    private void unproxyActualValuation(CollateralAsset asset) {
        // Proxies are replaced so that instanceof checks and equals against plain instances work.
        // They are removed through the iterator and re-added after the loop to avoid
        // ConcurrentModificationException.
        if (asset.getActualValuation() instanceof HibernateProxy) {
            asset.setActualValuation(EntityUtil.unproxy(asset.getActualValuation()));
        }
        Set<Evaluation> proxies = new HashSet<>();
        for (Iterator<Evaluation> iterator = asset.getValuations().iterator(); iterator.hasNext(); ) {
            Evaluation evaluation = iterator.next();
            if (evaluation instanceof HibernateProxy) {
                proxies.add(evaluation);
                iterator.remove();
            }
        }
        for (Evaluation evaluation : proxies) {
            asset.getValuations().add(EntityUtil.unproxy(evaluation));
        }
    }

    /**
     * Updates asset on insert of valuation into collection. Ensures valuation list is in right order and updates actual valuation.
     * Does not propagate changes to DB/JPA entity.
     *
     * @param valuation new valuation
     * @param eodMode  flag if the logic is called from workflow/within EOD (thus no user).
     */
    @Override
    public boolean updateAssetOnEvaluationInsert(Evaluation valuation, boolean eodMode) {
        CollateralAsset collAsset = valuation.getCollateralAsset();
        unproxyActualValuation(collAsset);
        boolean actualValuationChanged = false;

        // Only non-H evaluations with a base value take part in choosing the actual. The H check
        // uses the upper-cased prefix.
        if (valuation.getBaseValue() != null  && valuation.getEvaluationType() != null && !valuation.getEvaluationType().toUpperCase().startsWith("H")) {
            collAsset.getValuations().add(valuation);

            clearIrregularValuationFrequency(collAsset);
            // Forced evaluations, such as those from createT8Evaluation, become actual without any
            // comparison.
            if (valuation.isForced2BeActual()) {
                collAsset.setActualValuation(valuation);
                invalidateValuationsOnInsert(valuation, true);
                logicOnActualValuationChange(collAsset, eodMode);
                actualValuationChanged = true;
            } else {
                // Two different sources pick the new actual here. With no stored actual, the
                // choice comes from the in-memory valuations collection, which already holds the
                // valuation added above. Otherwise findIfActualValuationChanged queries the
                // database, so it sees only persisted evaluations. It returns null when the stored
                // actual still wins.
                Evaluation newActual = collAsset.getActualValuation() == null ? calculateActualValuation(collAsset,
                        ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE) : findIfActualValuationChanged(collAsset);

                if (newActual != null && !newActual.equals(collAsset.getActualValuation())) {
                    if (newActual.getId() != null) { // new valuation persisted -> fetch new one
                        newActual = find(Evaluation.class, newActual.getId());
                    }
                    // Order matters: link, save, set actual, save asset, then relink both fields
                    // to the asset instance returned by save. This leaves the evaluation pointing
                    // at the saved instance rather than the one passed in.
                    newActual.setCollateralAssetToAct(collAsset);
                    save(newActual, MethodExecutionContextTreadLocal.get());
                    collAsset.setActualValuation(newActual);
                    collAsset = save(collAsset, MethodExecutionContextTreadLocal.get());
                    newActual.setCollateralAssetToAct(collAsset);
                    newActual.setCollateralAsset(collAsset);
                    invalidateValuationsOnInsert(newActual, true);
                    logicOnActualValuationChange(collAsset, eodMode);
                    actualValuationChanged = true;
                } else {
                    // Not the actual: only T8s directly after it may be invalidated. The item loop
                    // refreshes items from the database, and reassigning the loop variable does
                    // not change the collection.
                    invalidateValuationsOnInsert(valuation, false);
                    for (CollateralAssetItem assetItem : collAsset.getAssetItems()) {
                        assetItem = getEntityManager().find(CollateralAssetItem.class, assetItem.getId());
                        getEntityManager().refresh(assetItem);
                    }
                }
            }
        }
        // H evaluations with a haircut are added too, and only the actual H one changes the
        // asset's haircut.
        if (CollateralSubtypeSettings.AllowedTypeOfManualValuation.H.name().equalsIgnoreCase(valuation.getEvaluationType())
                && valuation.getHaircutValue() != null) {
            collAsset.getValuations().add(valuation);

            if (findIfThisIsTheActualHTypeEvaluation(valuation)) {
                logicOnActualHTypeValuationChange(collAsset, valuation, eodMode);
            }
        }

        // For floating assets every H evaluation sets the last evaluation date, with or without a
        // haircut.
        if (CollateralSubtypeSettings.AllowedTypeOfManualValuation.H.name().equalsIgnoreCase(valuation.getEvaluationType())
                && collAsset.isFloatingAsset()) {
            collAsset.setDateOfLastEvaluation(valuation.getEvaluationFinishedDate());
        }

        return actualValuationChanged;
    }

    /**
     * Clears revision frequency and date if frequency is type 'N'.
     *
     * @param asset the collateral asset
     */
    private void clearIrregularValuationFrequency(CollateralAsset asset) {
        // Irregular frequency ("N") is cleared on every non-H insert with a base value.
        if (FrequencyContainer.FREQ_N.equals(asset.getUserSetRevPeriod())) {
            asset.setUserSetDateOfExpRev(null);
            asset.setUserSetRevPeriod(null);
        }
    }

    private boolean wouldBeNewActual(Evaluation evaluation) {
        // Calls calculateActualValuation, which may reload the asset. A forced evaluation always
        // counts as the new actual.
        return evaluation.isForced2BeActual() || evaluation.equals(calculateActualValuation(evaluation.getCollateralAsset(), ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE));
    }

    /**
     * Invalidates later valuations (newer evaluation with earlier creation). According to type - eg only T8 or all.
     *
     * @param newEvaluation the new evaluation
     * @param actual true if its the new actual
     */
    private void invalidateValuationsOnInsert(Evaluation newEvaluation, boolean actual) {
        CollateralAsset collateralAsset = newEvaluation.getCollateralAsset();
        // A T8 evaluation never invalidates others.
        if ("T8".equalsIgnoreCase(newEvaluation.getEvaluationType())) {
            return;
        }
        List<Evaluation> evaluations = Lists.newArrayList(Collections2.filter(collateralAsset.getValuations(),
                ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE));
        Collections.sort(evaluations, OLDEST_FIRST_ORDERING);

        boolean invalidateT8s = true;
        int startIndex = -1;
        // find position of new valuation
        for (int i = 0; i < evaluations.size(); i++) {
            if (newEvaluation.equals(EntityUtil.unproxy(evaluations.get(i)))) {
                startIndex = i;
                break;
            }
        }

        // invalidate valuations following the position
        for (int i = startIndex + 1; i < evaluations.size(); i++) {
            Evaluation evaluation = evaluations.get(i);

            boolean invalidate = false;
            if ("T8".equalsIgnoreCase(evaluation.getEvaluationType()) && invalidateT8s) {
                invalidate = true;
            }
            if (!"T8".equalsIgnoreCase(evaluation.getEvaluationType())) {
                if (actual) {
                    invalidate = true;
                } else  {
                    invalidateT8s = false;
                }
            }

            if (invalidate) {
                evaluation = getCrudManager().find(Evaluation.class, evaluation.getId());
                evaluation.setState(RealEstateEvaluation.State.INACTIVE.toString());
                getCrudManager().save(evaluation, MethodExecutionContextTreadLocal.get());
            }
        }
    }

    /**
     * Called in advance to deletion of evaluation.
     * Invalidates all contiguous evaluations of type T8 following the deleted one.
     *
     * @param valuation2Delete the evaluation about to deletion
     */
    private void invalidateT8ValuationsOnDelete(Evaluation valuation2Delete) {
        CollateralAsset collateralAsset = valuation2Delete.getCollateralAsset();

        // Only movable assets, and the deleted type is compared case-sensitively against H, T8 and
        // W1.
        if (!"cscollateral/MovableAsset".equals(collateralAsset.getBusinessEntityDescriptorId())) {
            return;
        } // else continue
        // don't take H, T8 and W1 evaluations into account
        if (Lists.newArrayList("H", "T8", "W1").contains(valuation2Delete.getEvaluationType())) {
            return;
        }

        List<Evaluation> evaluations = Lists.newArrayList(collateralAsset.getValuations());
        List<Evaluation> t8s2invalidate = Lists.newArrayList();
        Collections.sort(evaluations, OLDEST_FIRST_ORDERING);
        boolean movableWithItems = Evaluation.isMovableWithItems(collateralAsset);

        // indexOf gives -1 when the deleted evaluation is not in the collection, so the scan then
        // starts at the first entry. H and inactive entries are skipped. The scan stops at the
        // first other non-T8. Example after the deleted one: T8, H, T8(inactive), T8, N marks the
        // first and fourth entries.
        for (int i = evaluations.indexOf(valuation2Delete) + 1; i < evaluations.size(); i++) {
            Evaluation evaluation = evaluations.get(i);
            if (("H".equalsIgnoreCase(evaluation.getEvaluationType())) || //
                    RealEstateEvaluation.State.INACTIVE.toString().equals(evaluation.getState())) {
                continue;
            }
            if (!evaluation.getEvaluationType().equals("T8")) {
                break;
            }
            // All or nothing: reaching the actual T8 of a movable asset with items returns before
            // any collected T8 is marked. States are changed in memory only; this method calls no
            // save.
            if (movableWithItems && evaluation.equals(collateralAsset.getActualValuation())) {
                return; // the following T8 valuations remain unchanged
            }
            t8s2invalidate.add(evaluation);
        }

        for (Evaluation evaluation : t8s2invalidate) {
            evaluation.setState(RealEstateEvaluation.State.INACTIVE.toString());
        }
    }

    /**
     * This method will return set of next valid evaluations of correct type and state based on client's specification:
     * 1. Include all evaluations that have same evaluationID as valuation with earliest evaluationFinishedDate (type RealEstateEvaluation)
     * 2. If none, include valuation with earliest evaluationFinishedDate
     * 3. Only non H Valuations are taken into account
     * 4. Must be valuations with evaluationFinishedDate after actual evaluation FinishedDate. Return null if no such valuation exists
     */
    @Override
    public Set<RealEstateEvaluation> getNextValidNonHValuations(CollateralAsset asset, Date actualFinishedDate) {
        if (actualFinishedDate == null) {
            return null;
        }

        // gather evaluations
        if (!getEntityManager().contains(asset)) {
            asset = getEntityManager().find(asset.getJpaClass(), asset.getId());
        }
        List<Evaluation> evaluations = Lists.newArrayList(asset.getValuations());// clone original list
        for (Iterator<Evaluation> iterator = evaluations.iterator(); iterator.hasNext(); ) {
            Evaluation evaluation = iterator.next();
            // Keeps only non-H evaluations with state exactly "Active" and a finished date
            // strictly after the given one.
            if (!(!("H".equalsIgnoreCase(evaluation.getEvaluationType()))
                    && "Active".equals(evaluation.getState())
                    && evaluation.getEvaluationFinishedDate() != null
                    && actualFinishedDate.before(evaluation.getEvaluationFinishedDate()))) {

                iterator.remove();
            }
        }

        // order the list from the latest to the earliest evaluation
        Collections.sort(evaluations, LATEST_FIRST_ORDERING);

        if (CollectionUtils.isEmpty(evaluations)) {
            return null;
        }

        // The candidate is the last element in LATEST_FIRST_ORDERING, the opposite end from the one
        // calculateActualValuation picks: the next evaluation after the given date, the one whose
        // previous rental income follows it in the chain.
        Evaluation candidate = evaluations.get(evaluations.size() - 1);

        // ensure candidate evaluation is of correct type
        if (!(candidate instanceof RealEstateEvaluation)) {
            return null;
        }

        Set<RealEstateEvaluation> result = new HashSet<>();
        result.add((RealEstateEvaluation) candidate);

        // gather valuation ids
        BigDecimal evaluationID = ((RealEstateEvaluation) candidate).getEvaluationId();
        if (evaluationID == null) {
            return result;
        }

        // Collects every filtered real estate evaluation sharing the candidate's evaluationId. The
        // candidate matches itself, and the set keeps it once.
        for (Evaluation evaluation : evaluations) {
            if (evaluation != null && evaluation.getId() != null && "cscollateral/RealEstateEvaluation".equals(evaluation.getBusinessEntityDescriptorId())) {
                RealEstateEvaluation realEstateEvaluation = find(RealEstateEvaluation.class, evaluation.getId());
                if (!evaluationID.equals(realEstateEvaluation.getEvaluationId())) {
                    continue;
                }
                result.add(realEstateEvaluation);
            }
        }
        return result;
    }

    /**
     * Find actual valuation of CollateralAsset.
     *
     * @param asset
     *            collateral asset
     * @return actual evaluation
     *
     * @see LATEST_FIRST_ORDERING
     */
    private Evaluation calculateActualValuation(CollateralAsset asset, Predicate<Evaluation> predicate) {
        // A detached asset is replaced by its managed copy, so valuations added only to the
        // detached instance are not considered. Returns the first match in LATEST_FIRST_ORDERING, or
        // null.
        if (!getEntityManager().contains(asset)) {
            asset = getEntityManager().find(asset.getJpaClass(), asset.getId());
        }

        List<Evaluation> evaluations = Lists.newArrayList(asset.getValuations());
        Collections.sort(evaluations, LATEST_FIRST_ORDERING);
        return Iterables.tryFind(evaluations, predicate).orNull();
    }

    /**
     * Check if actual valuation has changed after recalculation
     *
     * @param asset
     *            collateral asset
     * @return new actual evaluation or null if not changed
     */
    @Override
    public Evaluation findIfActualValuationChanged(CollateralAsset asset) {
        Evaluation savedActual = asset.getActualValuation();
        Evaluation calculatedActual = findNewActualValuation(asset, savedActual);

        // Returns the calculated one when nothing is stored, or when the stored actual has an id
        // differing from it. Returns null when the ids match or the stored actual is unsaved (null
        // id).
        return calculatedActual != null && (savedActual == null || (savedActual != null && savedActual.getId() != null && !savedActual.getId().equals(calculatedActual.getId())))
                ? calculatedActual : null;
    }

    /**
     * Find actual H-typed evaluation
     *
     * @param asset the asset
     * @return the evaluation
     */
    public Evaluation findActualHTypeEvaluation(CollateralAsset asset) {
        return calculateActualValuation(asset, ACTIVE_H_ONLY_EVALUATION_PREDICATE);
    }

    public boolean findIfThisIsTheActualHTypeEvaluation(Evaluation evaluation) {
        Evaluation calculatedActual = findActualHTypeEvaluation(evaluation.getCollateralAsset());
        // True when no active H exists yet, when this is that same evaluation (by id, or by equals
        // while unsaved), or when it orders at or before it in LATEST_FIRST_ORDERING.
        return calculatedActual == null  || //
                (evaluation.getId() == null ? evaluation.equals(calculatedActual) : evaluation.getId().equals(calculatedActual.getId())) //
                || LATEST_FIRST_ORDERING.compare(evaluation, calculatedActual) <= 0;
    }

    /**
     * Sets values of the asset (base value, currency, date of last evaluation etc.) from its actual valuation.
     * The asset itself is not saved, only its asset items.
     *
     * @param collAsset
     *            collateral asset which is going to react to change
     */
    @Override
    public void logicOnActualValuationChange(CollateralAsset collAsset, boolean eodMode) {
        Evaluation valuation = collAsset.getActualValuation();
        collAsset.setActualValuation(valuation);
        // The actual valuation must be set and carry a base value, otherwise this throws before
        // the asset is changed.
        if (valuation.getBaseValue() == null) {
            throw new IllegalStateException("Valuation base value is null");
        }
        collAsset.setBaseValue(valuation.getBaseValue());
        if (collAsset instanceof MovableAsset) {
            ((MovableAsset) collAsset).setEvaluationPrice(valuation.getEvaluationPrice());
            ((MovableAsset) collAsset).setEvaluationPriceDate(valuation.getEvaluationPriceDate());
        }
        collateralAssetBatchManager.fetchAssetItems(collAsset);
        if (CollectionUtils.isNotEmpty(collAsset.getAssetItems())) {
            getCrudManager().save(collAsset.getAssetItems(), MethodExecutionContextTreadLocal.get());
        }

        // Change items get the plain string form: 1.5E+6 becomes "1500000".
        changeItemManager.updateAllChangeValueToCollateralAsset(collAsset, "baseValue", valuation.getBaseValue().toPlainString());

        collAsset.setCurrency(valuation.getEvaluationCurrency());
        collAsset.setDateOfLastEvaluation(valuation.getEvaluationFinishedDate());
        // The valuations are fetched first, then the actual is added so it is contained even if
        // fetching replaced the collection.
        collateralAssetBatchManager.fetchValuations(collAsset);
        collAsset.getValuations().add(valuation);



        updateFunctionalUnitOnEvaluationInsert(valuation, collAsset);
    }

    /**
     * Calculates and sets maxHaircutOverridden flag. Moreover sets given haircut to asset and updates haircut value in change items.
     * @param collAsset
     * @param valuation
     * @param eodmode
     */
    public void logicOnActualHTypeValuationChange(CollateralAsset collAsset, Evaluation valuation, boolean eodmode) {
        BigDecimal maxHaircut = valuation.getCollateralAsset().getCollateralTypeSettings().getMaxHaircut();

        // Only a haircut strictly above the maximum sets the flag. Example: maximum 0.30, haircut
        // 0.35 gives true; 0.30 gives false.
        if (valuation.getHaircutValue().compareTo(maxHaircut) > 0) {
            collAsset.setFlagOverrideMaxHaircut(true);
        } else {
            collAsset.setFlagOverrideMaxHaircut(false);
        }

        collAsset.setGivenHaircut(valuation.getHaircutValue());
        changeItemManager.updateAllChangeValueToCollateralAsset(collAsset, "givenHaircut", valuation.getHaircutValue().toPlainString());
    }

    /**
     * Special logic for Functional Unit on insertion of new Evaluation. This includes future + replacement value and annual rental income.
     *
     * @param valuation
     *            newly persisted evaluation
     * @param collAsset
     *            collateral asset in discussion
     */
    private void updateFunctionalUnitOnEvaluationInsert(Evaluation valuation, CollateralAsset collAsset) {
        if (valuation instanceof RealEstateEvaluation && collAsset instanceof FunctionalUnit) {
            RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) valuation;
            FunctionalUnit functionalUnit = (FunctionalUnit) collAsset;

            // On insert, only non-null values overwrite the unit's fields. The delete path below
            // clears them instead.
            if (realEstateEvaluation.getFutureStandardPrice() != null) {
                functionalUnit.setFutureValue(realEstateEvaluation.getFutureStandardPrice());
            }

            if (realEstateEvaluation.getReproductivePrice() != null) {
                functionalUnit.setReplacementValue(realEstateEvaluation.getReproductivePrice());
            }
            if (realEstateEvaluation.getAnnualRentalIncomeCZK() != null) {
                functionalUnit.setAnnualRentalIncomeCZK(realEstateEvaluation.getAnnualRentalIncomeCZK());
            }
        }
    }

    /**
     * Update FunctionalUnit related to a newly established actual valuation.
     *
     * @param newValuation new actual valuation
     * @param originalActualEvaluation original actual evaluation
     * @param executionContext execution context
     */
    private void updateAssetAfterEvaluationDeleteWithNewActual(Evaluation newValuation, RealEstateEvaluation originalActualEvaluation, MethodExecutionContext executionContext) {
        CollateralAsset collAsset = newValuation.getCollateralAsset();
        // Without a base value the asset's actual and values stay untouched, but the
        // functional-unit update still runs.
        if (newValuation.getBaseValue() != null) {
            collAsset.setActualValuation(newValuation);
            collAsset.setBaseValue(newValuation.getBaseValue());

            if (collAsset instanceof MovableAsset) {
                ((MovableAsset)collAsset).setEvaluationPrice(newValuation.getEvaluationPrice());
                ((MovableAsset)collAsset).setEvaluationPriceDate(newValuation.getEvaluationPriceDate());
            }

            changeItemManager.updateAllChangeValueToCollateralAsset(collAsset, "baseValue", newValuation.getBaseValue().toPlainString());

            collAsset.setCurrency(newValuation.getEvaluationCurrency());
            collAsset.setDateOfLastEvaluation(newValuation.getEvaluationFinishedDate());
        }

        updateFunctionalUnitAfterEvaluationDeleteWithNewActual(newValuation, originalActualEvaluation, collAsset, executionContext);
    }

    /**
     * Special logic for Functional Unit after deletion of evaluation when a new actual Evaluation exists.
     * This includes future + replacement value and annual rental income.
     *
     * @param oldActualValuation current actual Evaluation
     */
    private void updateFunctionalUnitAfterEvaluationDeleteWithNewActual(Evaluation newActualValuation, RealEstateEvaluation oldActualValuation,
            CollateralAsset collAsset, MethodExecutionContext executionContext) {
        // Reloaded as RealEstateEvaluation so the instanceof check below sees the subclass. T7
        // evaluations never change the unit here.
        if ("cscollateral/RealEstateEvaluation".equals(newActualValuation.getBusinessEntityDescriptorId())) {
            newActualValuation = find(RealEstateEvaluation.class, newActualValuation.getId());
        }

        if (CollateralSubtypeSettings.AllowedTypeOfManualValuation.T7 != newActualValuation.getEvaluationTypeEnum()
                && (newActualValuation instanceof RealEstateEvaluation && collAsset instanceof FunctionalUnit)) {
            RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) newActualValuation;
            FunctionalUnit functionalUnit = (FunctionalUnit) collAsset;

            if (realEstateEvaluation.getFutureStandardPrice() != null) {
                functionalUnit.setFutureValue(realEstateEvaluation.getFutureStandardPrice());
            } else {
                functionalUnit.setFutureValue(null);
            }

            if (realEstateEvaluation.getReproductivePrice() != null) {
                functionalUnit.setReplacementValue(realEstateEvaluation.getReproductivePrice());
            } else {
                functionalUnit.setReplacementValue(null);
            }
            // Later evaluations receive the previous rent before the asset's own rent is restored.
            updateNextAnnualRentalIncomeValuesOnDelete(functionalUnit, oldActualValuation);
            if (restorePreviousAnnualRentalIncome(oldActualValuation, functionalUnit.getAnnualRentalIncomeCZK())) { // if original annalized rent differs from the previousAnnualRentalIncomeCZK set to that value
                functionalUnit.setAnnualRentalIncomeCZK(oldActualValuation.getPreviousAnnualRentalIncomeCZK());
                executionContext.getInformationMessages().add(new InformationMessage("cscollateral/EMSG427", false));
            }
        }
    }

    /**
     * Updates next valuation (if it exists) to save restored annualizedRent (specified by the previous evaluation)
     *
     * @param functionalUnit related FU to valuation
     * @param oldActualValuation deleted evaluation
     */
    private void updateNextAnnualRentalIncomeValuesOnDelete(FunctionalUnit functionalUnit, RealEstateEvaluation oldActualValuation) {
        if (functionalUnit != null && oldActualValuation != null) {
            //set the restored annualized rent value stored at previous valuation to the next evaluations newer than the previous one
            Set<RealEstateEvaluation> nextValidNonHs = getNextValidNonHValuations(functionalUnit, oldActualValuation.getEvaluationFinishedDate());
            if(nextValidNonHs != null) {
                for (RealEstateEvaluation nextEvaluation : nextValidNonHs) {
                    if (nextEvaluation.getEvaluationFinishedDate() != null && nextEvaluation.getEvaluationFinishedDate().after(oldActualValuation.getEvaluationFinishedDate())) {
                        nextEvaluation.setPreviousAnnualRentalIncomeCZK(oldActualValuation.getPreviousAnnualRentalIncomeCZK());
                        save(nextEvaluation, MethodExecutionContextTreadLocal.get());
                    }
                }
            }
        }
    }

    private boolean restorePreviousAnnualRentalIncome(RealEstateEvaluation realEstateEvaluation, BigDecimal originalAnnualRentalIncome) {
        // True when the deleted evaluation's rent equals the asset's current rent and differs from
        // its previous rent. Example: evaluation 120000, previous 100000, asset 120000 means the
        // asset gets 100000. An asset at 110000 stays unchanged.
        if (realEstateEvaluation != null && realEstateEvaluation.getAnnualRentalIncomeCZK() != null && realEstateEvaluation.getAnnualRentalIncomeCZK().equals(originalAnnualRentalIncome)
                && !realEstateEvaluation.getAnnualRentalIncomeCZK().equals(realEstateEvaluation.getPreviousAnnualRentalIncomeCZK())) {
            return true;
        }
        return false;
    }

    /**
     * Updates asset on delete of valuation from collection
     * If deletion is not the last one (thus not existing valuation should remain)
     * then this method should be better just un-link the deleted valuation from the actual valuation.
     * See searchNewActiveEvaluationAfterDelete().
     *
     * @param valuation valuation for delete
     */
    private void updateAssetOnEvaluationDelete(Evaluation valuation, MethodExecutionContext executionContext) {
        CollateralAsset collAsset = valuation.getCollateralAsset();
        collAsset.setActualValuation(null);
        collAsset.setDateOfLastEvaluation(null);

        // H deletions reset only the haircut; all others reset the base value, and change items
        // get the text "0".
        if ("H".equalsIgnoreCase(valuation.getEvaluationType())) {
            collAsset.setGivenHaircut(BigDecimal.ZERO);
            changeItemManager.updateAllChangeValueToCollateralAsset(collAsset, "givenHaircut", "0");
        } else {
            collAsset.setBaseValue(BigDecimal.ZERO);
            changeItemManager.updateAllChangeValueToCollateralAsset(collAsset, "baseValue", "0");
            if (collAsset instanceof FunctionalUnit) {
                ((FunctionalUnit) collAsset).setFutureValue(BigDecimal.ZERO);
                ((FunctionalUnit) collAsset).setReplacementValue(BigDecimal.ZERO);
            }
        }

        // For functional units, future and replacement values always end as null here.
        if (collAsset instanceof FunctionalUnit) {
            FunctionalUnit functionalUnit = (FunctionalUnit) collAsset;
            functionalUnit.setFutureValue(null);
            functionalUnit.setReplacementValue(null);
            if (valuation instanceof RealEstateEvaluation) {
                RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) valuation;
                updateNextAnnualRentalIncomeValuesOnDelete(functionalUnit, realEstateEvaluation);
                if (restorePreviousAnnualRentalIncome(realEstateEvaluation, functionalUnit.getAnnualRentalIncomeCZK())) { // if original annalized rent differs from the previousAnnualRentalIncomeCZK set to that value
                    functionalUnit.setAnnualRentalIncomeCZK(realEstateEvaluation.getPreviousAnnualRentalIncomeCZK());
                    executionContext.getInformationMessages().add(new InformationMessage("cscollateral/EMSG427", false));
                }
            }
        }
    }

    /**
     * Saves the evaluation.
     *
     * @param valuation valuation to save
     * @return newly saved object
     */
    @Override
    public Evaluation saveValuation(Evaluation valuation, MethodExecutionContext executionContext) {
        // Sets the evaluator in memory, then saves once.
        Assert.notNull(valuation, "Valuation must be not null!");
        modifyEvaluator(valuation, false);
        save(valuation, executionContext);
        return valuation;
    }

    /**
     * Activate last valid evaluation, at first ensure that current active evaluation is dropped
     *
     * @param parmCollateralAsset
     *            asset that will end with new active valuation
     * @return new active evaluation
     */
    public Evaluation searchNewActiveEvaluationAfterDelete(CollateralAsset parmCollateralAsset) {
        logger.debug("Find evaluation for activation");
        Assert.notNull(parmCollateralAsset, "FunctionalUtni must be not null!");
        Assert.notNull(parmCollateralAsset.getId(), "FunctionalUtni ID must be not null!");

        // The asset is reloaded by id. An empty list returns null without touching the asset.
        CollateralAsset collateralAsset = find(CollateralAsset.class, parmCollateralAsset.getId());
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        List<Evaluation> valuationList = Lists.newArrayList(collateralAsset.getValuations());

        if (valuationList.isEmpty()) {
            logger.warn("Can't activate any evaluations!");
            return null;
        }

        Collections.sort(valuationList, LATEST_FIRST_ORDERING);

        Evaluation active = null;
        for (Evaluation evaluation : valuationList) {
            if (ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE.apply(evaluation)) {
                active = evaluation;
                break;
            }
        }

        // explicitly set active valuation
        collateralAsset.setActualValuation(active);
        collateralAsset.setDateOfLastEvaluation(active != null ? active.getEvaluationFinishedDate() : null);
        save(collateralAsset, ctx);
        logger.debug("Activated evaluation: " + (null != active ? active.toString() : "NULL"));

        return active;
    }

    /**
     * Counts assets whose actual valuation is this evaluation, so the result is 0 or 1.
     */
    public boolean isActualValuation(Long valuationId) {
        String jpql = "select count(asset) from Evaluation evaluation inner join evaluation.collateralAsset asset " + "inner join asset.actualValuation actualVal where "
                + "evaluation.id = ? and actualVal.id = evaluation.id";

        Long assetCount = (Long) runJPQLQueryWithSingleResult(jpql, valuationId);

        return assetCount > 0;
    }

    public List<Evaluation> getEvaluationList(Long assetId) {
        String jpql = "select evaluation from Evaluation evaluation inner join fetch evaluation.collateralAsset asset left join fetch evaluation.collateralAssetToAct assetToAct "
                + "where (evaluation.creatingByHaircutRule = FALSE or evaluation.creatingByHaircutRule IS NULL) and evaluation.collateralAsset.id = ?";

        return runJPQLQuery(jpql, Evaluation.class, assetId);
    }

    public boolean wouldBeNewEvaluationTheActual(Date date, Long assetId) { // otherwise would be temporary or irregular
        boolean newer = true;
        // An empty list gives true. A finished date equal to the given date does not count as
        // later.
        for (Evaluation evaluation : getEvaluationList(assetId)) {
            if (ACTIVE_NON_H_NON_T8_EVALUATION_PREDICATE.apply(evaluation) && date.before(evaluation.getEvaluationFinishedDate())) {
                newer = false;
                break;
            }
        }

        return newer;
    }

    @Override
    public void createEvaluationHistory(Evaluation evaluation, String descriptionUniv) {
        CollateralAsset collateralAsset = evaluation.getCollateralAsset();
        if (!getEntityManager().contains(collateralAsset)) {
            collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        }
        createEvaluationHistory(evaluation, collateralAsset, descriptionUniv, false);
    }

    @Override
    public void createEvaluationHistory(Evaluation evaluation, CollateralAsset parmCollateralAsset, String descriptionUniv, boolean basedOnManualEvaluation){
        CollateralAsset collateralAsset = parmCollateralAsset;
        // When the asset is detached it is reloaded. Haircut and base value are then copied from
        // the passed instance, because those unsaved values are what this history entry must
        // record. Every other field comes from the database copy.
        if (!getEntityManager().contains(parmCollateralAsset)) { // at the time of the haircut rule processing its not in some cases
            collateralAsset = find(CollateralAsset.class, parmCollateralAsset.getId());
            // refresh values
            collateralAsset.setActualHaircut(parmCollateralAsset.getActualHaircut());
            collateralAsset.setBaseValue(parmCollateralAsset.getBaseValue());
        }

        BigDecimal actualHairCut = collateralAsset.getActualHaircut();
        BigDecimal baseValue = collateralAsset.getBaseValue();
        BigDecimal realizableValue = collateralAssetBatchManager.calculateRealizableValue(baseValue, actualHairCut, collateralAsset.getCurrency());

        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();

        // Requires a thread-local execution context whose user id resolves to a user, since the
        // language lookup depends on it.
        Long userId = ctx.getUserId();
        User user = userManager.findUserById(userId);
        String lang = userManager.getUserLanguage(user);

        EvaluationHistory evaluationHistory = new EvaluationHistory();
        EntityUtil.setBaseFields(evaluationHistory);

        String description =  universalLanguageManager.getValue(descriptionUniv, lang);
        // Evaluations created by the haircut rule get the haircut-rule description unless the
        // history is based on a manual evaluation.
        if (evaluation.getCreatingByHaircutRule() != null && evaluation.getCreatingByHaircutRule() == true && basedOnManualEvaluation == false) {
            description = universalLanguageManager.getValue("cscollateral/historyHaircutRule", lang);
        }

        //when this is executed from FactoringReceivablesStageProcessing job
        Date historyDate;
        // Only the factoring job, recognised by the MDC key batchJobName, stamps wall-clock time.
        // Everything else uses the batch system date with time.
        if (ctx instanceof CSMethodExecutionContext
                && "FactoringReceivablesStageProcessing".equals(MDC.get("batchJobName"))) {
            historyDate = new Date();
        } else { //standard batches
            historyDate = batchManager.getSysdateWithTime();
        }

        evaluationHistory.setCollateralAsset(collateralAsset);
        evaluationHistory.setValuation(evaluation);
        evaluationHistory.setBaseValue(baseValue);
        evaluationHistory.setRealizableValue(realizableValue);
        evaluationHistory.setCurrency(collateralAsset.getCurrency());
        evaluationHistory.setHaircut(actualHairCut);
        evaluationHistory.setDescription(description);
        evaluationHistory.setDate(historyDate);
        // The author of the history entry is the evaluation's evaluator, not the executing user.
        evaluationHistory.setCreatedBy(evaluation.getEvaluator());
        evaluationHistory.setPercentage(collateralAsset.getReductionPercentage());

        save(evaluationHistory, ctx);
    }

    @Override
    public Evaluation modifyEvaluator(Evaluation evaluation) {
        return modifyEvaluator(evaluation, true);
    }

    @Override
    public Evaluation modifyEvaluator(Evaluation evaluation, boolean withSave) {
        evaluation.setEvaluator(getEvaluator(evaluation));

        if (withSave) {
            save(evaluation, MethodExecutionContextTreadLocal.get());
        }

        return evaluation;
    }

    private String getEvaluator(Evaluation valuation) {
        // T7 and T8 get fixed names. A real estate evaluation of a functional unit takes the
        // supervisor, else the expert when it has an evaluationId, else the expert opinion's name.
        // Any other evaluation keeps its evaluator, which may be null.
        if ("T7".equalsIgnoreCase(valuation.getEvaluationType())) {
            return EVALUATOR_T7;
        } else if ("T8".equalsIgnoreCase(valuation.getEvaluationType())) {
            return EVALUATOR_T8;
        } else {
            String result;
            if (valuation instanceof RealEstateEvaluation && valuation.getCollateralAsset() instanceof FunctionalUnit) {
                RealEstateEvaluation reEvaluation = (RealEstateEvaluation) valuation;
                if (reEvaluation.getEvaluationId() != null) {
                    if (reEvaluation.getSupervisorUserName() != null) {
                        result = reEvaluation.getSupervisorUserName();
                    } else {
                        result = reEvaluation.getExpertUserName();
                    }
                } else {
                    result = getExpertOpinionEvaluator(valuation);
                }
            } else {
                result = valuation.getEvaluator();
            }
            return result;
        }
    }

    private String getExpertOpinionEvaluator(Evaluation parmValuation) {
        String result = null;
        Evaluation valuation = parmValuation;
        // An uninitialized opinion causes a reload by id, so the evaluation must already be
        // persisted.
        if (!Hibernate.isInitialized(parmValuation.getExpertOpinion())) {
            valuation = find(Evaluation.class, parmValuation.getId());
        }
        if (valuation.getExpertOpinion() != null) {
            if (valuation.getExpertOpinion().getContractualExpertName() != null) {
                // The contractual expert's display name is looked up in English, and the stored
                // name is used when none is found.
                result = descriptionManagerHelper.getDisplayName("CBCOL_ContractualExpert", valuation.getExpertOpinion().getContractualExpertName(), true, "en");
                if (result == null) {
                    result = valuation.getExpertOpinion().getContractualExpertName();
                }
            } else if (valuation.getExpertOpinion().getNonContractualExpertName() != null) {
                result = valuation.getExpertOpinion().getNonContractualExpertName();
            }
        }
        return result;
    }

    @Override
    public Integer getValidValuationsCount(Long valuationId) {
        String getAssetJpql = "select asset from RealEstateEvaluation valuation inner join valuation.collateralAsset asset where valuation.id = ?";

        CollateralAsset asset = runJPQLQueryWithSingleResult(getAssetJpql, CollateralAsset.class, valuationId);
        Integer validValuationsCount;
        if (asset != null) {
            String jpql = "select count(valuation) from CollateralAsset asset inner join asset.valuations valuation where asset.id = ? and valuation.state like ? and "
                    + "valuation.evaluationType not like ? and valuation.evaluationType not like ?";
            // The asset query finds only real estate evaluations. For those, types containing H or
            // W1 are excluded. Otherwise T8 is excluded as well. LIKE with wildcards excludes any
            // type containing the letters, and "Active" without wildcards matches exactly.
            validValuationsCount = new Integer(runJPQLQuery(jpql, asset.getId(), "Active", "%H%", "%W1%").get(0).toString());
        } else {
            String jpql = "select count(valuation2) from Evaluation valuation1 inner join valuation1.collateralAsset asset "
                    + " inner join asset.valuations valuation2 " + " where valuation1.id = ? and valuation2.state like ? and valuation2.evaluationType not like ?"
                    + " and valuation2.evaluationType not like ? and valuation2.evaluationType not like ?";
            validValuationsCount = new Integer(runJPQLQuery(jpql, valuationId, "Active", "%H%", "%T8%", "%W1%").get(0).toString());
        }
        return validValuationsCount;
    }

    public Long getValidValuationsCount(CollateralAsset asset, Set<String> excludedTypes, boolean isFloating) {
        if (asset != null && asset.getId() != null) {

            String jpql = "select count(valuation) from CollateralAsset asset inner join asset.valuations valuation where asset.id = :asset and valuation.state like :state and "
                    + "valuation.evaluationType not in :excludedTypes";

            // For floating assets only evaluations created by the haircut rule are counted. A null
            // asset or id returns null.
            if (isFloating) {
                jpql += " and valuation.creatingByHaircutRule = :creatingByHaircut";
            }

            TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
            query.setParameter("asset", asset.getId());
            query.setParameter("state", "Active");
            query.setParameter("excludedTypes", excludedTypes);

            if (isFloating) {
                query.setParameter("creatingByHaircut", true);
            }

            return query.getSingleResult();
        }
        return null;
    }

    @Override
    public boolean validateMovableValidationRemoval(Evaluation valuationToDelete) {

        CollateralAsset asset = getEntityManager().find(CollateralAsset.class, valuationToDelete.getCollateralAsset().getId());
        List<Evaluation> evaluations = Lists.newArrayList(asset.getValuations());

        CollectionUtils.filter(evaluations, new org.apache.commons.collections.Predicate() {
            @Override
            public boolean evaluate(Object o) {
                // The evaluation to delete is kept even when the predicate would drop it, so
                // indexOf below finds it whatever its state.
                return o.equals(valuationToDelete) || ACTIVE_NON_H_NON_W1_EVALUATION_PREDICATE.apply((Evaluation) o);
            }
        });

        // From here the rule is as follows. When the top entry is an active T8 linked as actual,
        // the top one can never be deleted, and a T8-only list refuses every deletion. An entry is
        // allowed only when it lies below the first non-T8. Example: for T8*, T8, N1, N2, only N2
        // (index 3) passes, because N1 sits at index 2 and 2 >= 2 refuses it.
        Collections.sort(evaluations, LATEST_FIRST_ORDERING); // make sure the results are with the last valuation at top
        int indexOfValuationToDelete = evaluations.indexOf(valuationToDelete);
        Evaluation firstEvaluation = evaluations.get(0);

        // case there is only Evaluation with State = Active, Evaluation Type = T8 and check the Evaluation.collateralAssetToAct to check that it's the actual Evaluation
        boolean actualT8 = firstEvaluation.getCollateralAssetToAct() != null && ACTIVE_T8_EVALUATION_PREDICATE.apply(firstEvaluation);
        if (actualT8) {
            if (indexOfValuationToDelete == 0) {
                return false; // don't touch the first one ever
            }
            // we search for the first that's not T8 and check whether it's after the deleted valuation
            Evaluation firstNonT8;
            Iterator<Evaluation> iterator = evaluations.iterator();
            // skip the first one (it is T8)
            iterator.next();
            firstNonT8 = iterator.next();
            while (iterator.hasNext() && "T8".equalsIgnoreCase(firstNonT8.getEvaluationType())) {
                firstNonT8 = iterator.next();
            }
            if ("T8".equalsIgnoreCase(firstNonT8.getEvaluationType())) { // no valuations but T8s
                return false;
            }
            if (evaluations.indexOf(firstNonT8) >= indexOfValuationToDelete) { // the newest T8 is preceded by a non-T8
                return false;
            }
        }

        // Independently of the T8 check, T8 and H evaluations are never deletable through this
        // check. The comparison ignores case.
        return !Lists.newArrayList("T8", "H").contains(valuationToDelete.getEvaluationType().toUpperCase());
    }

    public RealEstateEvaluation getRealEstateValuation(Long valuationId) {
        return find(RealEstateEvaluation.class, valuationId);
    }

    /**
     * Validates price difference of movable asset and valuation for modeled movable asset or Functional unit set for modelling specific item (evaluation id set).
     * Cheks valuation for actual price difference, if it is to big notification is send.
     * Check is done only for evaluations added to asset that is under modelling (modelling base value > 0) and only if asset has no other active evalutaions
     * (only the first active evaluation is checked).
     *
     * @param evaluation saved (persisted) evaluation
     * @param executionContext the context
     */
    @Override
    public void doModelledPriceDifferenceMovableProcessing(Evaluation evaluation, MethodExecutionContext executionContext) {
        // H evaluations are skipped. So are assets that are still uninitialized lazy proxies,
        // which keeps this check from loading them.
        if (evaluation != null && (evaluation.getEvaluationType() == null || !(evaluation.getEvaluationType().equals("H")))
                && Hibernate.isInitialized(evaluation.getCollateralAsset())) {

            // Get the CollateralAsset for which we want do modelled price
            // difference processing
            CollateralAsset collateralAsset = evaluation.getCollateralAsset();
            //check if the collateral asset is eligible for modelled price difference processing
            if (collateralAsset != null
                    && (collateralAsset instanceof MovableAsset
                        || (collateralAsset instanceof FunctionalUnit && evaluation instanceof RealEstateEvaluation
                            && ((RealEstateEvaluation) evaluation).getEvaluationId() != null))) {
                //check if the collateral asset is under-modeling
                if ((evaluation.getId() == null && !hasNonHValuations(collateralAsset))
                        || (evaluation.getId() != null && !hasOtherNonHValuations(evaluation))) {
                    BigDecimal modelingBaseValue = getModellingBaseValueSubstitution(collateralAsset);

                    if (modelingBaseValue != null && evaluation.getBaseValue() != null && evaluation.getBaseValue().compareTo(modelingBaseValue) < 0) {
                        // The new base value is smaller than the one on the
                        // Collateral Asset
                        try {
                            String modelledPriceDifferenceStr;
                            if (collateralAsset instanceof MovableAsset) {
                                modelledPriceDifferenceStr = systemPropertyManager.getSystemProperty("cscollateral",
                                        MovableAsset.class.getSimpleName(), "ModelledPriceDifferenceMovable").getValue();
                            } else {
                                modelledPriceDifferenceStr = systemPropertyManager
                                        .getSystemProperty("cscollateral",
                                                FunctionalUnit.class.getSimpleName(), "BaseValueDifferenceAfterModeling")
                                        .getValue();
                            }

                            // Get the cut off value for the notification
                            BigDecimal modelledPriceDifference = new BigDecimal(modelledPriceDifferenceStr);

                            // Now calculate the actual difference in the base
                            // price in percent
                            if (modelingBaseValue.compareTo(BigDecimal.ZERO) != 0) {
                                // The difference is a fraction rounded to 2 decimals HALF_UP, and
                                // the system property is compared as the same kind of fraction.
                                // Example: modelling 200000, new base 150000 gives 50000/200000 =
                                // 0.25. That fires when the property is 0.20, and the notification
                                // reports "25". The zero check above avoids an ArithmeticException
                                // here.
                                BigDecimal percentageDifference = modelingBaseValue.subtract(evaluation.getBaseValue()).divide(modelingBaseValue, 2,
                                        RoundingMode.HALF_UP);

                                // And compare it to what should trigger notification
                                if (percentageDifference.compareTo(modelledPriceDifference) > 0) {

                                    Map<String, Object> customAttrs = new HashMap<String, Object>();

                                    // DecimalFormat(String) uses the default locale's symbols, and
                                    // the values pass through double, so very large amounts can
                                    // lose precision in the text.
                                    DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###,##0.##");
                                    String evaluationBaseValueParam = decimalFormat.format(evaluation.getBaseValue().doubleValue());
                                    String assetModellingBaseValueParam = decimalFormat.format(modelingBaseValue.doubleValue());

                                    customAttrs.put("evaluation", evaluation);
                                    customAttrs.put("evaluationBaseValue", evaluationBaseValueParam);
                                    customAttrs.put("assetModellingBaseValue", assetModellingBaseValueParam);
                                    customAttrs.put("actualPriceDifference", Integer.toString(percentageDifference.multiply(NullSafeBigDecimalMethod.HUNDRED).intValue()));
                                    // Now trigger the notification
                                    notificationManager.fireNotification("1537", collateralAsset, customAttrs, executionContext);
                                }
                            }
                        } catch (RuntimeException re) {
                            logger.error("Could not load system property ModelledPriceDifferenceMovable or BaseValueDifferenceAfterModeling for NTF1537 send check.", re);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean hasNonHValuations(CollateralAsset asset) {
        // LIKE without wildcards compares exactly: type not exactly "H", state exactly "Active".
        String jpql = "select count(evaluation)" + " from Evaluation evaluation inner join evaluation.collateralAsset asset where asset.id = ? and evaluation.evaluationType not like ? and evaluation.state like ?";
        int nonHValuationsCount = new Integer(runJPQLQuery(jpql, asset.getId(), "H", "Active").get(0).toString());

        return nonHValuationsCount > 0;
    }

    /**
     * Find new actual valuation.
     * This method will take in consideration only non-H and non-W1 evaluations
     *
     * @param asset collateral asset
     * @return evaluation that can be actual
     */
    public Evaluation findNewActualValuation(CollateralAsset asset, Evaluation actualValuation) {
        // Active, non-H, non-W1 evaluations, newest finished date first, then create time, then
        // id. Only one row is read, and only persisted rows are seen.
        String jpql = "select evaluation from Evaluation evaluation inner join evaluation.collateralAsset asset "
                + "where asset.id = :assetId and evaluation.state = :state and evaluation.evaluationType not in :types order by "
                + "evaluation.evaluationFinishedDate desc, evaluation.createTime desc, evaluation.id desc";

        TypedQuery<Evaluation> query = getEntityManager().createQuery(jpql, Evaluation.class);
        query.setParameter("assetId", asset.getId());
        query.setParameter("state", "Active");
        query.setParameter("types", Arrays.asList("H", "W1"));
        query.setMaxResults(1);

        List<Evaluation> result = query.getResultList();

        return CollectionUtils.isNotEmpty(result) ? result.get(0) : null;
    }

    /**
     * Finds out if there is some other non-H evaluation that has status 'Active'
     *
     * @param evaluation valuation to query for
     * @return true if there is such one, false otherwise
     */
    private boolean hasOtherNonHValuations(Evaluation evaluation) {
        String jpql = "select count(evaluation) from Evaluation evaluation inner join evaluation.collateralAsset asset "
                + "where asset.id = ? and evaluation.id != ? and evaluation.evaluationType != 'H' and evaluation.state = 'Active'";
        int nonHValuationsCount = new Integer(runJPQLQuery(jpql, evaluation.getCollateralAsset().getId(), evaluation.getId()).get(0).toString());

        return nonHValuationsCount > 0;
    }

    /**
     * Get the modelling base value. If the asset has an active collateral and its modelling base value is greater than 0,
     * this value is returned. Otherwise the base value calculation procedure using change items is run.
     *
     * @param asset the Collateral Asset to fetch the modelling base value for.
     * @return modelling base value.
     */
    private BigDecimal getModellingBaseValueSubstitution(CollateralAsset asset) {
        // First check if there is a active collateral to CollateralAsset and if it has matches the condition for the
        // modelling base value defined
        if (collateralAssetManager.hasActiveCollateralToAsset(asset)) {
            // In this case, we take the modelling base value
            if ((asset.getModelingBaseValue() != null) && asset.getModelingBaseValue().compareTo(BigDecimal.ZERO) > 0) {
                return asset.getModelingBaseValue();
            }
        }

        // If the above requirements do not match - there is no active collateral
        // or the modeling base value does not match the condition, calculate the modeling base value as minimum
        // of all relevant baseValue changes

        return getCalculatedModelingBaseValue(asset);
    }

    /**
     * Calculates the modelling base value as the minimum of the base values found in the change items of the asset
     * (new or added items and modifications of the field baseValue).
     *
     * @param asset current Collateral Asset
     * @return the calculated modelling base value, null if it is zero or there are no change items
     */
    private BigDecimal getCalculatedModelingBaseValue(CollateralAsset asset) {
        BigDecimal calculatedValue = null;

        String jpql = "select assetChangeItem from AssetChangeItem assetChangeItem inner join assetChangeItem.collateralAsset asset " + " "
                + "left join fetch assetChangeItem.collateralAsset " + "left join fetch assetChangeItem.model " + " where asset.id = ? "
                + "and (assetChangeItem.changeType like ? " + "or assetChangeItem.changeType like ? "
                + "or (assetChangeItem.changeType like ? and assetChangeItem.fieldName like ?)) " + " order by assetChangeItem.model.id, assetChangeItem.createTime ";

        List<AssetChangeItem> assetChangeItems = runJPQLQuery(jpql, AssetChangeItem.class, asset.getId(), "new", "added", "modified", "baseValue");

        if (assetChangeItems != null) {
            // Initialize the minimum as a very large value to compare the list of BigDecimals
            BigDecimal currentMinimum = BigDecimal.valueOf(Double.MAX_VALUE);

            Long previousModelId = null;
            // Go through all change items
            for (AssetChangeItem assetChangeItem : assetChangeItems) {

                BigDecimal currentBaseValue = null;
                // Now check the type of the base value change
                if ((previousModelId == null || !previousModelId.equals(assetChangeItem.getModel().getId()))) {
                    // The asset is a new change item of the model. There we take the base value
                    // directly from the associated asset
                    if (assetChangeItem.getChangeType().equals("new") || assetChangeItem.getChangeType().equals("added")) {
                        currentBaseValue = assetChangeItem.getCollateralAsset().getBaseValue();
                    }
                    // The base value of the asset has been modified within the change items
                    else if (assetChangeItem.getChangeType().equals("modified")) {

                        // The stored new value must parse as a BigDecimal, otherwise
                        // NumberFormatException propagates to the caller.
                        currentBaseValue = new BigDecimal(assetChangeItem.getFieldNewValue());

                    }
                    // If there is a base value, check whether it is actually smaller than the current calculated
                    // minimum
                    if (currentBaseValue != null) {
                        currentMinimum = currentMinimum.min(currentBaseValue);
                    }

                } else { // This is a consecutive change item of the same model, we should check if the field was
                    // modified
                    if (assetChangeItem.getChangeType().equals("modified")) {

                        currentBaseValue = new BigDecimal(assetChangeItem.getFieldNewValue());
                        currentMinimum = currentMinimum.min(currentBaseValue);
                    }
                }

                previousModelId = assetChangeItem.getModel().getId();
            }

            // A minimum of exactly zero yields null. If no item contributed, the Double.MAX_VALUE
            // sentinel survives and is turned into ZERO below, which also covers an empty result
            // list.
            if (currentMinimum.compareTo(BigDecimal.ZERO) != 0) {
                calculatedValue = currentMinimum;
            }

            // Special case: neither a new record or a modified record with the field BASE_VALUE was encountered
            // within the change items => set the modeling base value to zero.
            if (calculatedValue != null && calculatedValue.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) == 0) {
                calculatedValue = BigDecimal.ZERO;
            }

        }
        return calculatedValue;
    }

    @Override
    public FunctionalUnit getREValuationFU(Long reValuationId) {
        String jpql = "select fu from FunctionalUnit fu inner join fu.valuations valuation where valuation.id = ?";

        return runJPQLQueryWithSingleResult(jpql, FunctionalUnit.class, reValuationId);
    }

    /**
     * Creates and returns w1 evaluation from given collateral using data from asset belonging to that collateral.
     *
     * @param collateral the collateral that will be connected with the evaluation
     * @return w1 evaluation
     */
    public Evaluation createW1Evaluation(Collateral collateral) {
        if (collateral != null && collateral.getCollateralAsset() != null) {
            CollateralAsset asset = collateral.getCollateralAsset();
            Evaluation result = new Evaluation();
            EntityUtil.setBaseFields(result);
            result.setEvaluationType("W1");
            result.setEvaluationReason(Evaluation.EvaluationReasons.OTHER.getText());
            // A snapshot of the asset's current haircut, base value and currency, dated with the
            // batch system date. It is added to the asset's valuations but not saved. Returns null
            // without a collateral or asset.
            result.setHaircutValue(asset.getActualHaircut());
            result.setBaseValue(asset.getBaseValue());
            result.setEvaluationCurrency(asset.getCurrency());
            result.setEvaluationFinishedDate(batchManager.getSystemDate());
            result.setAppraisalMethod("NA");
            result.setState("Active");
            result.setEvaluationNote(collateral.getComment());
            result.setCollateralID(collateral.getCollateralID());
            result.setCollateralAsset(asset);
            asset.getValuations().add(result);
            return result;
        }
        return null;
    }

    /**
     * Fetches reductions of CollateralAsset.
     * 
     * @param assetId the id of Collateral Asset
     * @return the reductions
     */
    public Set<Reduction> fetchReductions(Long assetId) {
        // The fetch join loads the reductions together with the asset, and the asset must exist.
        CollateralAsset collateralAsset = (CollateralAsset) runJPQLQueryWithSingleResult("select asset " + "from " + CollateralAsset.class.getSimpleName() + " asset " + "left join fetch asset.reductions "
                + "where asset.id = ? ", assetId);

        return collateralAsset.getReductions();
    }

    @Override
    public Reduction createAndSaveReduction(CollateralAsset asset, BigDecimal percentage, String reason, MethodExecutionContext context) {
        Reduction reduction = createReduction(asset, percentage, reason);
        // An unsupported reason yields null and nothing is saved.
        if (reduction == null) {
            return reduction;
        }

        return save(reduction, context);
    }

    /**
     * Creates a an object persisted in jpa, only adds the relationship with the objects
     * Does not persist.
     *
     * @param asset
     * @param percentage
     * @param reason
     * @return
     */
    public Reduction createReduction(CollateralAsset asset, BigDecimal percentage, String reason) {
        if (reason == null) {
            return null;
        }

        Reduction result = null;
        // Only "BRAT" is handled, and the given percentage overwrites an existing BRAT reduction
        // too.
        switch (reason) {
            case "BRAT":
                result = createBratReduction(asset);
                result.setPercentage(percentage);
                break;
        }
        return result;
    }

    /**
     * Creates a BRAT Reduction. The result is present in asset
     *
     * @param asset asset
     * @return new reduction
     */
    private Reduction createBratReduction(CollateralAsset asset) {
        // Works on the reloaded asset. An existing BRAT reduction is reused, so this creates at
        // most one per asset. A new one is only linked, not saved.
        asset = find(CollateralAsset.class, asset.getId());

        Reduction result = asset.getReductions().stream()
                .filter(reduction -> reduction.getReason() != null)
                .filter(reduction -> "BRAT".equals(reduction.getReason()))
                .findAny()
                .orElse(null);

        if (result != null) {
            return result;
        }

        result = new Reduction();
        EntityUtil.setBaseFields(result);
        result.setReason("BRAT");

        result.setCollateralAsset(asset);
        asset.getReductions().add(result);
        return result;
    }

    @Override
    public boolean isMonitoringType(Evaluation evaluation) {
        if (evaluation != null && evaluation.getEvaluationType() != null) {
            CodeBase monitoringType = codeListManager.getCodeBaseById("cscollateral/CBCOL_MonitoringType");
            Set<String> monitoringTypes = monitoringType.getCodeElements().stream().map(codeElement -> codeElement.getReferenceName()).collect(Collectors.toSet());
            CodeElement evaluationTypeElement = EJBHelper.getInstance().getEjb(CodeListManager.class).getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_EvaluationType", evaluation.getEvaluationType());

            if (evaluationTypeElement != null && !StringUtils.isEmpty(evaluationTypeElement.getDescription())) {
                // Substring test: true when the type's description contains any reference name of
                // the monitoring code base.
                return monitoringTypes.stream().anyMatch(evaluationTypeElement.getDescription()::contains);
            }

            return false;
        }

        return false;
    }

    public CodeElement getMonitoringType(Evaluation evaluation) {
        if (evaluation != null && evaluation.getEvaluationType() != null) {
            CodeElement evaluationTypeElement = EJBHelper.getInstance().getEjb(CodeListManager.class).getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_EvaluationType", evaluation.getEvaluationType());
            CodeBase monitoringType = codeListManager.getCodeBaseById("cscollateral/CBCOL_MonitoringType");

            if (evaluationTypeElement != null && !StringUtils.isEmpty(evaluationTypeElement.getDescription())) {
                // findAny returns an arbitrary match when several reference names are contained.
                return monitoringType.getCodeElements().stream()
                        .filter(codeElement -> evaluationTypeElement.getDescription().contains(codeElement.getReferenceName())).findAny().orElse(null);
            }

            return null;
        }
        return null;
    }

    @Override
    public Evaluation createT8Evaluation(MovableAsset asset, Date runDate) {
        Evaluation evaluation = new Evaluation();

        evaluation.setState("Active");
        // Needs a user in the thread-local context. The result is not saved.
        User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
        String userLoginName = user.getLoginName();
        Date currDate = new Date();
        evaluation.setCreateTime(currDate);
        evaluation.setCreateUser(userLoginName);
        evaluation.setLastTime(currDate);
        evaluation.setLastUser(userLoginName);
        // Built from the runtime class, giving "cscollateral/Evaluation".
        evaluation.setBusinessEntityDescriptorId("cscollateral/" + evaluation.getClass().getSimpleName());

        evaluation.setEvaluationType("T8");
        evaluation.setEvaluationFinishedDate(runDate);  // must be internal run date
        evaluation.setEvaluationOrderedDate(runDate);
        evaluation.setBaseValue(asset.getBaseValue());
        evaluation.setEvaluationPrice(asset.getEvaluationPrice());
        evaluation.setEvaluationPriceDate(asset.getEvaluationPriceDate());
        evaluation.setCollateralAsset(asset);
        evaluation.setEvaluationCurrency(asset.getCurrency());
        evaluation.setEvaluationReason(Evaluation.EvaluationReasons.OTHER.getText());
        // Forced to be actual, so updateAssetOnEvaluationInsert adopts it directly.
        evaluation.setForced2BeActual(true);

        return evaluation;
    }

    /**
     * Calculates the Rotation for valuators based on defined system properties. The flags nextRotation and breachOfRotation
     * of the given CollateralAsset are set.
     *
     * @param parameterCollateralAsset
     */
    @Override
    public void calculateRotationOfValidators(CollateralAsset parameterCollateralAsset) {
        if (parameterCollateralAsset == null) {
            return;
        }
        // Flags are reset on the caller's instance before any early return, so every early exit
        // leaves both false. The rest of the method reads the reloaded asset but writes only to
        // the parameter.
        parameterCollateralAsset.setNextRotation(false);
        parameterCollateralAsset.setBreachOfRotation(false);

        CollateralAsset asset = find(CollateralAsset.class, parameterCollateralAsset.getId());

        List<Evaluation> evaluations = getEvaluationsOrdered(asset);

        if (CollectionUtils.isEmpty(evaluations)) {
            return;
        }

        evaluations.removeIf(item -> isMonitoringType(item));

        // if no actual valuation just return
        if (asset.getActualValuation() == null) {
            return;
        }

        Evaluation actualEvaluation = asset.getActualValuation();

        // if actual valuation wouldn't pass the validation criteria exit the calculation
        if (!isEvaluationValidForRotationCheck(actualEvaluation)) {
            return;
        }

        // Get and validate reset types from system property and exclude any further checking
        // if actual valuation type is among the excluded types
        String rotationSupervisionResetTypes = systemPropertyManager.getPropertyValueAsString("cscollateral", "Evaluation",
                "valuationSupervisonResetTypeForValuatorMonitoring");

        // String.contains matches substrings of the property text, so a type code that is part of
        // any listed code also counts as a reset type.
        if (rotationSupervisionResetTypes.contains(actualEvaluation.getEvaluationType())) {
            return;
        }

        // Get and validate collateral valuation settings - if no types leave the calculation
        String allowedTypes = asset.getCollateralTypeSettings().getAllowedTypeOfManualValuation();
        if (StringUtils.isEmpty(allowedTypes)) {
            return;
        }
        boolean allowedTypeFulfilled = allowedTypes.contains(actualEvaluation.getEvaluationType());

        // find actual valuation
        int i;
        // If the actual evaluation is absent from the list (for example removed as a monitoring
        // type), i ends at size. The backward pass then checks the last two entries and the
        // forward pass checks none.
        for (i = 0; i < evaluations.size(); i++) {
            if (actualEvaluation.getId().equals(evaluations.get(i).getId())) {
                break;
            }
        }

        Date systemDate = SysDateUtil.getSysDate();
        LinkedList<Evaluation> consecutives = new LinkedList<>();
        consecutives.add(actualEvaluation);

        //backward direction
        for (int j = i - 1; ((0 <= j) && (i - 3 < j)); j--) {
            Evaluation markedEvaluation = evaluations.get(j);
            if (!rotationSupervisionResetTypes.contains(markedEvaluation.getEvaluationType()) && isEvaluationValidForRotationCheck(markedEvaluation)
                    && matchingEvaluator(actualEvaluation, markedEvaluation)) {
                consecutives.addFirst(markedEvaluation);

                if (!allowedTypeFulfilled){ // need to check that at least one valuation in sequence is matching type
                    allowedTypeFulfilled = allowedTypes.contains(markedEvaluation.getEvaluationType());
                }
            }
        }

        // When only the actual matched so far and it finishes after the system date, the forward
        // direction is never examined and both flags stay false.
        if (consecutives.size() == 1 && actualEvaluation.getEvaluationFinishedDate().after(systemDate)) {
            return; // the actual evaluation is temporary and there weren't any other valuation at all
        }

        // forward direction
        for (int j = i + 1; (j < evaluations.size() && (j < i + 3)); j++) {
            Evaluation markedEvaluation = evaluations.get(j);
            if (!rotationSupervisionResetTypes.contains(markedEvaluation.getEvaluationType()) && isEvaluationValidForRotationCheck(markedEvaluation)
                    && matchingEvaluator(actualEvaluation, markedEvaluation)) {
                consecutives.addLast(markedEvaluation);

                if (!allowedTypeFulfilled){ // need to check that at least one valuation in sequence is matching type
                    allowedTypeFulfilled = allowedTypes.contains(markedEvaluation.getEvaluationType());
                }
            }
        }

        // More than one match in the window sets nextRotation. More than two also sets
        // breachOfRotation.
        if (consecutives.size() > 1) {
            parameterCollateralAsset.setNextRotation(true);
            if (consecutives.size() > 2) {
                parameterCollateralAsset.setBreachOfRotation(true);
            }
        }
    }

    private boolean matchingEvaluator(Evaluation evaluation1, Evaluation evaluation2) {
        if (evaluation1 == null || evaluation2 == null) {
            return false;
        }
        // both are RE
        if (evaluation1 instanceof RealEstateEvaluation && evaluation2 instanceof RealEstateEvaluation //
                && !StringUtils.isEmpty(((RealEstateEvaluation) evaluation1).getExpertId()) //
                && ((RealEstateEvaluation) evaluation1).getExpertId().equals(((RealEstateEvaluation) evaluation2).getExpertId())) {

            return true;

        // One or both not RE
        } else {
            if (evaluation1.getExpertOpinion() != null && !StringUtils.isEmpty(evaluation1.getExpertOpinion().getExpertId())) {
                if (evaluation2.getExpertOpinion() != null && evaluation1.getExpertOpinion().getExpertId().equals(evaluation2.getExpertOpinion().getExpertId())) {
                    return true;
                }
            } else if (evaluation1.getExpertOpinion() != null && StringUtils.isEmpty(evaluation1.getExpertOpinion().getExpertId())
                    && !StringUtils.isEmpty(evaluation1.getExpertOpinion().getNonContractualExpertName())) {
                if (evaluation2.getExpertOpinion() != null && StringUtils.isEmpty(evaluation2.getExpertOpinion().getExpertId())
                        && !StringUtils.isEmpty(evaluation2.getExpertOpinion().getNonContractualExpertName())) {
                    // [^\w\d\s] removes punctuation. Java's \w is ASCII only here, so non-ASCII
                    // letters are removed as well. Example: "A.B. Expert" and "ab expert" both
                    // reduce to the same text ignoring case and match.
                    String name1 = evaluation1.getExpertOpinion().getNonContractualExpertName().replaceAll("[^\\w\\d\\s]", "");
                    String name2 = evaluation2.getExpertOpinion().getNonContractualExpertName().replaceAll("[^\\w\\d\\s]", "");

                    if (name1.equalsIgnoreCase(name2)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isEvaluationValidForRotationCheck(Evaluation evaluation) {
        if (evaluation == null) {
            return false;
        }

        // Get and validate valid valuation types from system property and exclude any further checking
        // if evaluation type is not among the included types
        // Invalid expert ids cannot be used for expertOpinion/valuation linking
        String rotationValidTypes = systemPropertyManager.getPropertyValueAsString("cscollateral", "Evaluation", "valuationTypeForValuatorMonitoring");

        // The property is read on every call, and an empty value makes every evaluation invalid
        // for the rotation check.
        if (StringUtils.isEmpty(rotationValidTypes)) {
            return false;
        }

        final String INVALID_EXPERT_ID = "-888";
        // compareTo > -1 rejects a base value that is zero or negative, and a null base value
        // counts as zero. The type test is a substring match against the property text.
        if (!rotationValidTypes.contains(evaluation.getEvaluationType()) || "4".equals(evaluation.getEvaluationReason())
                || BigDecimal.ZERO.compareTo((evaluation.getBaseValue() == null ? BigDecimal.ZERO : evaluation.getBaseValue())) > -1
                || (evaluation.getExpertOpinion() != null && INVALID_EXPERT_ID.equals(evaluation.getExpertOpinion().getExpertId()))) {
            return false;
        }

        if (evaluation instanceof RealEstateEvaluation) {
            RealEstateEvaluation realEstateValuation = (RealEstateEvaluation) evaluation;
            if ((realEstateValuation.getEvaluationUniqueCode() != null && realEstateValuation.getEvaluationUniqueCode().contains("AKT"))
                    || INVALID_EXPERT_ID.equals(realEstateValuation.getExpertId())) {
                return false;
            }
        }

        return true;
    }

    private List<Evaluation> getEvaluationsOrdered(CollateralAsset asset) {
        if (asset == null) {
            return new ArrayList<>();
        }

        // Oldest first by finished date, then id. The result holds only active evaluations without
        // H and W1, and a null asset gives an empty mutable list.
        String jpql = "select valuation from " + CollateralAsset.class.getSimpleName() + " asset inner join asset.valuations valuation where asset.id = :asset and "
                + "valuation.state like :state and valuation.evaluationType not in :excludedTypes order by "
                + "valuation.evaluationFinishedDate asc, valuation.id asc";

        TypedQuery<Evaluation> query = getEntityManager().createQuery(jpql, Evaluation.class);
        query.setParameter("asset", asset.getId());
        query.setParameter("state", "Active");
        query.setParameter("excludedTypes", Arrays.asList("H", "W1"));

        List<Evaluation> result = query.getResultList();

        return result;
    }
}
