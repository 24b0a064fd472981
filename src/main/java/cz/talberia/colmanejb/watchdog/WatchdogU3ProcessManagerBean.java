/*
 * Handles the U3 use case of a cadastre event. The CalculateUseCase rule sets the event's use
 * case, and only when it is U3 does the bean load the cadastre procedure of the event's message
 * and go through the event's INS changes. For a change that meets the prerequisites, the bean
 * fetches the real-estate asset items for the procedure number and passes each to
 * AutomaticErasureOfItemUtils.removeCFR_NNV. It then saves them in one batch and collects the
 * functional units of the items reported as marked. These units, keyed by procedure number, go to
 * the notification manager after the event is marked processed and saved.
 */
package cz.talberia.colmanejb.watchdog;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanapi.watchdog.WatchdogU3ProcessManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean implementation
 */
@Stateless
public class WatchdogU3ProcessManagerBean extends CSBatchManagerBean implements WatchdogU3ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(WatchdogU3ProcessManagerBean.class);

    /**
     * Loads the event, queries its procedure through the event's message and batch-saves the
     * changed asset items.
     */
    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    /**
     * Receives the per-procedure map of affected assets at the end of processU3CadastreEvent.
     */
    @EJB
    private WatchdogNotificationManager watchdogNotificationManager;

    /**
     * Supplies the asset items belonging to a procedure number.
     */
    @EJB
    private CollateralAssetItemManager assetItemManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    /**
     * Process u3 cadastre change; null when the change does not meet the prerequisites
     */
    private Set<CollateralAsset> processU3CadastreChange(final CadastreChange cadastreChange, final CadastreProcedure cadastreProcedure,
                                                         final CadastreEvent cadastreEvent, final MethodExecutionContext executionContext) {
        // Stays null on every rejected path, so a caller can tell "not applicable" (null) from
        // "applicable but nothing marked" (an empty set); processU3CadastreEvent records a
        // procedure as done only on a non-null result.
        Set<CollateralAsset> affectedAssets = null;
        // All four conditions must hold, or the method returns null without looking up or
        // saving anything. The cast on the next lines relies on the instanceof check here.
        if (cadastreProcedure != null && !StringUtils.isEmpty(cadastreProcedure.getCadastreProcedureNumber()) &&
                !CollectionUtils.isEmpty(cadastreProcedure.getCadastreProcedureSubjects()) && cadastreChange instanceof PartnerOtherLegalRelationship &&
                ((PartnerOtherLegalRelationship)cadastreChange).getWatchdogPartner() != null) {
            String cfr_nnv = cadastreProcedure.getCadastreProcedureNumber();
            WatchdogPartner wdPartner = ((PartnerOtherLegalRelationship) cadastreChange).getWatchdogPartner();
            String cadastreRelLegalType = wdPartner.getCadastreLegalRelType();
            // Two combinations are accepted: any subject with code "3" together with relation type
            // "11", or any subject with code "24" together with relation type "12". Example:
            // subjects {"24"} with type "11" match neither, so only the info line is logged and
            // null is returned.
            if ((cadastreProcedure.getCadastreProcedureSubjects().stream().anyMatch(s -> "3".equals(s.getCadastreProcedureSubjectCode())) &&
                    "11".equals(cadastreRelLegalType)) ||
                    (cadastreProcedure.getCadastreProcedureSubjects().stream().anyMatch(s -> "24".equals(s.getCadastreProcedureSubjectCode())) &&
                            "12".equals(cadastreRelLegalType))) {
                Set<RealEstateAssetItem> reais = assetItemManager.getREAIsByAutomaticErasureOfItems(cfr_nnv);
                // removeCFR_NNV changes the items in place, so the batch save below must follow it
                // to persist the change; the save covers every found item, marked or not.
                affectedAssets = removeCFR_NNV(reais, cfr_nnv);

                crudManager.saveBatch(reais,executionContext);
            } else {
                logger.info("U3 cancel automatic erasure of REAI: not meeting prerequisites");
            }
            return affectedAssets;
        } else {
            return affectedAssets;
        }
    }

    /**
     * Remove CFR_NNV from REAIs and return the functional units of the items that were marked
     */
    private Set<CollateralAsset> removeCFR_NNV(final Set<RealEstateAssetItem> reais, final String cfr_nnv) {
        // Returned even when no items are given, so this path always yields a non-null set.
        Set<CollateralAsset> affectedAssets = new HashSet<CollateralAsset>();
        if (CollectionUtils.isEmpty(reais)) {
            return affectedAssets;
        } else {
            // Looked up once per call, and only when there are items to examine.
            FunctionalUnitManager fuManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
            for (RealEstateAssetItem reai : reais) {
                logger.info("U3 cancel automatic erasure of REAI: removing cfr_nnv: "+cfr_nnv+" from "+reai);
                // The helper's result decides whether the item counts; only such items add their
                // functional unit, looked up by the item's id.
                boolean wasMarked = AutomaticErasureOfItemUtils.removeCFR_NNV(cfr_nnv, reai);
                if(wasMarked) {
                    affectedAssets.add(fuManager.getFunctionalUnitForREAsset(reai.getId()));
                }
            }
            return affectedAssets;
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode processU3CadastreEvent(final Long cadastreEventId, final MethodExecutionContext executionContext) throws Exception {
        // The rule is fired on the loaded event and sets its use case, which is read right after;
        // the branch below depends on that order.
        CadastreEvent cadastreEvent = this.crudManager.find(CadastreEvent.class, cadastreEventId);
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        this.ruleExecutor.fireRule("CalculateUseCase", cadastreEvent, ruleFiringContext);
        String useCase = cadastreEvent.getUseCase();
        if ("U3".equals(useCase)) {
            // The procedure comes from the event's message, so it is the same for every change in
            // the loop; if it is null or has no number, no change is processed but the event is
            // still marked processed.
            CadastreProcedure cadastreProcedure = (CadastreProcedure) this.crudManager.runJPQLQueryWithSingleResult("select message.cadastreProcedure from WatchdogMessage message where message.id=? ", new Object[]{cadastreEvent.getMessage().getId()});
            // The procedure number is the same for every change of the event. INS changes reach
            // processU3CadastreChange until one meets the prerequisites, and later INS changes
            // are skipped.
            Set<String> alreadyProcessed = new HashSet<>();
            // The key is inserted before processing, so a procedure whose INS changes all fail the
            // prerequisites still reaches the notification call with an empty set.
            Map<String,Set<CollateralAsset>> affectedAssets  = new HashMap<String,Set<CollateralAsset>>();
            for (CadastreChange cadastreChange : cadastreEvent.getChanges()) {
                if (cadastreProcedure != null && !StringUtils.isEmpty(cadastreProcedure.getCadastreProcedureNumber())) {
                    String cadastreProcedureNumber = cadastreProcedure.getCadastreProcedureNumber();
                    // Changes of other types are ignored. Example: for changes [INS failing, INS
                    // passing, INS], processU3CadastreChange runs twice and the third change is
                    // skipped with a debug log.
                    if (CadastreChange.ChangeTypes.INS.equals(cadastreChange.getChangeType())) {
                        if (!alreadyProcessed.contains(cadastreProcedureNumber)) {
                            if(!affectedAssets.containsKey(cadastreProcedureNumber)) {
                                affectedAssets.put(cadastreProcedureNumber,new HashSet<CollateralAsset>());
                            }
                            logger.info("U3 "+cadastreEvent+" cancel automatic erasure of REAI: searching reais using cfr_nnv: "+cadastreProcedure.getCadastreProcedureNumber());
                            Set<CollateralAsset> changeAssets = processU3CadastreChange(cadastreChange, cadastreProcedure, cadastreEvent, executionContext);
                            if (changeAssets != null) {
                                affectedAssets.get(cadastreProcedureNumber).addAll(changeAssets);
                                alreadyProcessed.add(cadastreProcedureNumber);
                            }
                        } else {
                            logger.debug("U3 "+cadastreEvent+" cancel automatic erasure of REAI: searching reais using cfr_nnv: "+cadastreProcedure.getCadastreProcedureNumber()+" was already processed once -> skipping");
                        }
                    }
                }
            }
            // State, flag and save run for every U3 event, however many changes qualified.
            cadastreEvent.setState("eventProcessed");
            addProcessingFlag("EVENT_PROCESSED", cadastreEvent);
            save(cadastreEvent, getMethodExecutionContext());
            watchdogNotificationManager.sendAutomaticErasureOfItemsNotifications(affectedAssets, "4044");
        } else if (logger.isInfoEnabled()) {
            logger.info("U3 " + cadastreEvent + " processing is disabled by CalculateUseCase bussines rule.");
        }
        // SUCCESS is returned from both branches; a non-U3 event is only logged and is neither
        // marked nor saved here.
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }
}
