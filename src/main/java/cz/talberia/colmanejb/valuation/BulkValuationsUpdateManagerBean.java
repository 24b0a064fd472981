/*
 * Backs a bulk revaluation upload for functional units. The lookup methods turn query rows into
 * maps keyed by asset id or by settings id. saveBulkValuations persists upload rows, and the
 * PROCESSING rows for given assets can be fetched back. updateFUsAndValuations turns each upload
 * into a T7 (base value) and/or an H (haircut) evaluation on its functional unit, runs the
 * ValuationManager steps, then saves uploads, evaluations and units in batches. The count and CSV
 * queries share one join chain and take a where clause and positional parameters from the caller.
 */
package cz.talberia.colmanejb.valuation;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.BulkEvaluationREAIUpload;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.BulkValuationsUpdateManager;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class BulkValuationsUpdateManagerBean extends AbstractManager implements BulkValuationsUpdateManager {
    private static final Logger logger = LoggerFactory.getLogger(BulkValuationsUpdateManagerBean.class);
    
    @EJB
    CollateralAssetBatchManager collateralAssetBatchManager;

    @EJB
    private CSBatchManager batchManager;

    @EJB
    private ValuationManager valuationManager;

    @EJB
    private UserManager userManager;

    /**
     * Maps each functional unit's assetId to a pair of (unit id, collateral subtype settings id).
     * If one assetId comes back on several rows, the last row wins; a null query result gives an
     * empty map.
     */
    public Map<String, Pair<Long, String>> loadFUIDandCollSettingsIDs() {
        Map<String, Pair<Long, String>> resultMap = new HashMap<>();
        String jpql = "select distinct fu.assetId, fu.id, collSettings.id from FunctionalUnit fu inner join fu.collateralTypeSettings collSettings";
        List<Object[]> results = runJPQLQuery(jpql);
        if (results != null) {
            for (Object[] result : results) {
                resultMap.put((String) result[0], new Pair<Long, String>((Long) result[1], (String) result[2]));
            }
        }
        return resultMap;
    }

    /**
     * Maps each collateral subtype settings id to its maxHaircut; a null query result gives an
     * empty map.
     */
    public Map<String, BigDecimal> getCollSettingsMaxHairCuts() {
        Map<String, BigDecimal> resultMap = new HashMap<>();
        String jpql = "select collSettings.id, collSettings.maxHaircut from CollateralSubtypeSettings collSettings";
        List<Object[]> results = runJPQLQuery(jpql);
        if (results != null) {
            for (Object[] result : results) {
                resultMap.put((String) result[0], (BigDecimal) result[1]);
            }
        }
        return resultMap;
    }

    /**
     * Uploads without an id add nothing to ids. The lookup by id runs only when at least one
     * upload already has an id. All uploads are then saved in one batch, using the execution
     * context of the current thread.
     */
    public void saveBulkValuations(Collection<BulkEvaluationREAIUpload> bulkEvaluationREAIUploads) {
        Set<Long> ids = new HashSet<>();
        for (BulkEvaluationREAIUpload bulkEvaluationREAIUpload: bulkEvaluationREAIUploads) {
            if (bulkEvaluationREAIUpload.getId() != null) {
                ids.add(bulkEvaluationREAIUpload.getId());
            }
        }
        if (ids.size() > 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("ids", ids);
            this.getCrudManager().runJPQLQuery("SELECT bulk FROM BulkEvaluationREAIUpload bulk WHERE id IN (:ids)", BulkEvaluationREAIUpload.class, params);
        }
        this.getCrudManager().saveBatch(bulkEvaluationREAIUploads, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Maps collateral asset id to upload id; if one asset has several uploads, only the last row
     * returned is kept.
     */
    public Map<Long, Long> fetchBulkEvaluationREAIUploadIdsForCollateralAssetIds() {
        String jpql = "SELECT bulk.collateralAssetId, bulk.id FROM BulkEvaluationREAIUpload bulk";

        List<Object[]> ids = runJPQLQuery(jpql);

        Map<Long, Long> ret = new HashMap<>();

        for (Object[] line : ids) {
            ret.put((Long) line[0], (Long) line[1]);
        }
        return ret;
    }

    /**
     * Returns only uploads still in state PROCESSING whose asset is among the given ones; an empty
     * collection returns an empty list without running a query.
     */
    @Override
    public List<BulkEvaluationREAIUpload> fetchBulkEvaluationREAIUploadsForCollateralAssets(Collection<CollateralAsset> collateralAssets) {
        List<Long> collateralAssetIds = new ArrayList<Long>(collateralAssets.size());

        for (CollateralAsset collateralAsset : collateralAssets) {
            collateralAssetIds.add(collateralAsset.getId());
        }
        return fetchBulkEvaluationREAIUploadsForCollateralAssetIds(collateralAssetIds, "PROCESSING");
    }

    /**
     * A null state drops the state condition, so every upload for the assets is returned. The
     * condition and its parameter sit under the same null check, which keeps the query text and
     * the parameter map in step.
     */
    private List<BulkEvaluationREAIUpload> fetchBulkEvaluationREAIUploadsForCollateralAssetIds(Collection<Long> collateralAssetIds, String state) {
        if (collateralAssetIds.size() == 0) {
            return new ArrayList<BulkEvaluationREAIUpload>();
        }

        String jpql = "SELECT bulk FROM BulkEvaluationREAIUpload bulk WHERE bulk.collateralAssetId IN (:collateralAssetIds)";

        if (state != null) {
            jpql += " AND state=:state ";
        }

        Map<String, Object> params = new HashMap<>();
        params.put("collateralAssetIds", collateralAssetIds);
        if (state != null) {
            params.put("state", state);
        }

        List<BulkEvaluationREAIUpload> bulkEvaluationREAIUploads = runJPQLQuery(jpql, BulkEvaluationREAIUpload.class, params);

        return bulkEvaluationREAIUploads;
    }

    @Override
    public int updateFUsAndValuations(Collection<BulkEvaluationREAIUpload> bulkEvaluationREAIUploadOriginals, Collection<CollateralAsset> collateralAssets) {
        // Indexes the assets by id so each upload finds its asset in one lookup; an upload whose
        // asset is not in this collection gets null and is skipped below.
        Map<Long, CollateralAsset> collateralAssetMap = new HashMap<>(collateralAssets.size());
        for (CollateralAsset collateralAsset : collateralAssets) {
            collateralAssetMap.put(collateralAsset.getId(), collateralAsset);
        }

        // The loop works on a copy of the collection, but the upload objects are the same
        // references, so state changes below are visible to the caller.
        List<BulkEvaluationREAIUpload> bulkEvaluationREAIUploads = new ArrayList<BulkEvaluationREAIUpload>(bulkEvaluationREAIUploadOriginals);

        // The batch system date stamps evaluationFinishedDate on both evaluation types, while the
        // T7 createTime uses the wall clock.
        Date sysdate = batchManager.getSystemDate();

        // The user is taken from the current thread's execution context; its login name is written
        // as the T7 creator.
        User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());

        // These are sets, so a unit that gets both a T7 and an H, or has several uploads, is saved
        // once and counted once in the return value.
        Set<FunctionalUnit> fusToSave = new HashSet<>();
        Set<RealEstateEvaluation> t7Valuations = new HashSet<>();
        Set<RealEstateEvaluation> hValuations = new HashSet<>();

        for (BulkEvaluationREAIUpload bulkEvaluationREAIUpload : bulkEvaluationREAIUploads) {
            CollateralAsset collateralAsset = collateralAssetMap.get(bulkEvaluationREAIUpload.getCollateralAssetId());
            // instanceof is also false for null, so missing assets and non-unit assets are skipped
            // and their upload state is left as it was.
            if (!(collateralAsset instanceof FunctionalUnit)) {
                continue;
            }
            FunctionalUnit functionalUnit = (FunctionalUnit) collateralAsset;
            // Reset to UNCHANGED; the state becomes PROCESSED only if at least one evaluation is
            // created below.
            bulkEvaluationREAIUpload.setState("UNCHANGED");
            // Create T7 evaluation
            if (bulkEvaluationREAIUpload.getBaseValue() != null && bulkEvaluationREAIUpload.getCurrency() != null) {
                // A T7 needs base value and currency on both the upload and the unit; the new
                // evaluation takes its values from the upload.
                if (functionalUnit.getBaseValue() != null && functionalUnit.getCurrency() != null) {
                    RealEstateEvaluation t7Evaluation = new RealEstateEvaluation();
                    EntityUtil.setBaseFields((AuditedEntity) t7Evaluation);
                    t7Evaluation.setBusinessEntityDescriptorId("cscollateral/RealEstateEvaluation");
                    t7Evaluation.setCreateTime(new Date());
                    t7Evaluation.setCreateUser(user.getLoginName());
                    t7Evaluation.setCollateralAsset(functionalUnit);
                    t7Evaluation.setEvaluationType("T7");
                    t7Evaluation.setAppraisalMethod(EJBHelper.getInstance().getEjb(CollateralSubtypeSettingsManager.class).getDefaultAppraisalMethod(functionalUnit.getCollateralTypeSettings()));
                    t7Evaluation.setBaseValue(bulkEvaluationREAIUpload.getBaseValue());
                    t7Evaluation.setEvaluationCurrency(bulkEvaluationREAIUpload.getCurrency());
                    t7Evaluation.setEvaluationReason(Evaluation.EvaluationReasons.REEVALUATION.getText());
                    t7Evaluation.setEvaluationFinishedDate(sysdate);
                    t7Evaluation.setState("Active");
                    t7Evaluation.setForced2BeActual(true);
                    t7Valuations.add(t7Evaluation);

                    // These ValuationManager calls run on the unsaved evaluation; the evaluation
                    // itself is persisted only by the batch save after the loop.
                    valuationManager.updateAssetOnEvaluationInsert(t7Evaluation, true);
                    valuationManager.modifyEvaluator(t7Evaluation, false);
                    valuationManager.createEvaluationHistory(t7Evaluation, functionalUnit, "cscollateral/EvaluationHistory/manualEvaluation", false);

                    fusToSave.add(functionalUnit);
                    bulkEvaluationREAIUpload.setState("PROCESSED");
                    logger.info("T7 valuation created for functional unit: " + functionalUnit.getId());
                    
                } else {
                    logger.info("Not making T7 because functional unit's base value/currency is null: " + functionalUnit.getId());
                }
            } else {
                logger.info("Not making T7 because bulk evaluation item's base value or currency is null.");
            }
            // Create H evaluation
            if (bulkEvaluationREAIUpload.getGivenHaircut() != null) {
                // compareTo ignores scale, so a haircut of 0.25 against 0.250 counts as equal and
                // no H is made. When the unit's haircut is null, an H is always created, e.g. an
                // upload of 0.30 against null.
                if (functionalUnit.getGivenHaircut() != null && bulkEvaluationREAIUpload.getGivenHaircut().compareTo(functionalUnit.getGivenHaircut()) == 0) {
                    logger.info("Not making H because bulk evaluation item's given haircut matches functional unit's.");
                } else {
                    RealEstateEvaluation hEvaluation = new RealEstateEvaluation();
                    EntityUtil.setBaseFields((AuditedEntity) hEvaluation);
                    hEvaluation.setCollateralAsset(functionalUnit);
                    hEvaluation.setEvaluationType("H");
                    hEvaluation.setHaircutValue(bulkEvaluationREAIUpload.getGivenHaircut());
                    hEvaluation.setEvaluationReason(Evaluation.EvaluationReasons.REEVALUATION.getText());
                    hEvaluation.setEvaluationFinishedDate(sysdate);
                    hEvaluation.setState("Active");
                    hValuations.add(hEvaluation);

                    valuationManager.updateAssetOnEvaluationInsert(hEvaluation, true);
                    valuationManager.modifyEvaluator(hEvaluation, false);
                    valuationManager.createEvaluationHistory(hEvaluation, functionalUnit, "cscollateral/EvaluationHistory/manualEvaluation", false);

                    fusToSave.add(functionalUnit);
                    bulkEvaluationREAIUpload.setState("PROCESSED");
                    logger.info("H valuation created for functional unit: " + functionalUnit.getId());
                }
            } else {
                logger.info("Not making H because bulk evaluation item's given haircut is null.");
            }
        }
        try {
            // Nothing is saved when no unit received an evaluation, so in that case the UNCHANGED
            // states set above are not persisted. Uploads are saved first, then H evaluations,
            // then T7 evaluations, then the units.
            if (fusToSave.size() != 0) {
                saveBatch(bulkEvaluationREAIUploads, MethodExecutionContextTreadLocal.get());
                saveBatch(hValuations, MethodExecutionContextTreadLocal.get());
                saveBatch(t7Valuations, MethodExecutionContextTreadLocal.get());
                saveBatch(fusToSave, MethodExecutionContextTreadLocal.get());
            }
        } catch (Exception e) {
            logger.error("Could not create new valuations and update fus.", e);
            // -1 signals a failed save; exceptions thrown inside the loop are not caught here and
            // propagate to the caller.
            return -1;
        }
        // The number of distinct functional units that received at least one evaluation, e.g. two
        // uploads for the same unit give 1.
        return fusToSave.size();
    }

    /**
     * whereJpql is appended right after the joins, so it must supply the WHERE clause itself and
     * may use any alias joined here; positionalParams fill its positional placeholders. A null
     * count is reported as 0.
     */
    public int countBulkEvaluationContent(String whereJpql, Object[] positionalParams) {
        String countJpql = "SELECT COUNT(fu) FROM FunctionalUnit fu"
                + " LEFT JOIN fu.collaterals collaterals"
                + " LEFT JOIN collaterals.loanCollateralLinks loanCollateralLinks"
                + " LEFT JOIN loanCollateralLinks.loan loan"
                + " LEFT JOIN loan.mainDebtor mainDebtor"
                + " LEFT JOIN mainDebtor.partner partner"
                + " LEFT JOIN partner.clientServicing clientServicing ";
        Long result = (Long) runJPQLQueryWithSingleResult(countJpql + whereJpql, positionalParams);
        if (result == null) {
            return 0;
        }
        return result.intValue();
    }

    public List<Object[]> getBulkEvaluationCSVContent(String whereJpql, Object[] positionalParams) {
        // Fifteen columns, in this order: 0 collateral code, 1 assetId, 2 baseValue, 3
        // givenHaircut, 4 currency, 5 state, 6 region, 7 country, 8 city, 9 and 10 both
        // cadastreTerritory, 11 evaluation type, 12 finished date, 13 evaluation id, 14 unique
        // code. The join chain matches countBulkEvaluationContent plus actualValuation, so the
        // same where clause fits both queries.
        String selectJpql = "SELECT DISTINCT fu.collateralTypeSettings.collateralCode, fu.assetId, fu.baseValue, fu.givenHaircut, "
                + "  fu.currency, fu.state, fu.region, fu.country, fu.city, fu.cadastreTerritory, "
                + "fu.cadastreTerritory, "
                + "  actualValuation.evaluationType, actualValuation.evaluationFinishedDate, actualValuation.evaluationId, "
                + "  actualValuation.evaluationUniqueCode"
                + " FROM FunctionalUnit fu"
                + " LEFT JOIN fu.collaterals collaterals"
                + " LEFT JOIN fu.actualValuation actualValuation"
                + " LEFT JOIN collaterals.loanCollateralLinks loanCollateralLinks"
                + " LEFT JOIN loanCollateralLinks.loan loan"
                + " LEFT JOIN loan.mainDebtor mainDebtor"
                + " LEFT JOIN mainDebtor.partner partner"
                + " LEFT JOIN partner.clientServicing clientServicing ";
        List<Object[]> resultSet = runJPQLQuery(selectJpql + whereJpql, positionalParams);
        // A null result becomes an empty list, so callers can iterate without a null check.
        if (resultSet == null) {
            resultSet = new ArrayList<>();
        }
        return resultSet;
    }
}
