package cz.talberia.colmanejb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFuturePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;
import cz.talberia.colmanejb.rules.NotificationRules;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.model.statemachine.config.TransitionConfiguration;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {
    private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());
    @EJB
    private SystemPropertyManager systemPropertyManager;
    @EJB
    private CSBatchManager batchManager;
    @EJB
    private StateMachineManager stateMachineManager;

    public List<Collateral> getAllSynchronizedCollateralsByAgreementNumber(String agreementNumber) {
        // The flag must be true, so collaterals with a null flag are not returned.
        String jpql = "SELECT collateral FROM Collateral collateral WHERE collateral.agreementNumber = :agreementNumber AND collateral.synchronizationCollateral=true AND collateral.state <> 'terminated' ";
        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", agreementNumber);
        return runJPQLQuery(jpql, Collateral.class, params);
    }


    @SuppressWarnings("SimplifiableIfStatement")
    public List<Collateral> getCollateralsByAgreementNumber(Collateral collateral) {
        // Defaults to 100 when the system property is missing. The missing-property exception is
        // ignored on purpose.
        int max = 100;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "synchronizeCollaterals", "maxAgreementNumber");
        } catch (SystemPropertyNotFoundException e) {
        }

        String jpql = "SELECT collateral FROM Collateral collateral " +
                "LEFT JOIN FETCH collateral.allocationCluster allocationCluster " +
                "LEFT JOIN FETCH collateral.actualResult actualResult " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId " +
                "AND collateral.state <> 'terminated' AND collateral.agreementNumber = :agreementNumber";
        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", collateral.getAgreementNumber());
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());

        long start = System.currentTimeMillis();
        // One row more than the limit is fetched so that exceeding the limit can be detected
        // without counting every match.
        List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, params, 0, max + 1);
        long stop = System.currentTimeMillis();

        // The guard avoids building the message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Search " + collateral.getBusinessEntityDescriptorId() + " by AgreementNumber " + collateral.getAgreementNumber() + " takes: " + (stop - start) + " ms.");
        }

        // Above the limit the method returns null, not a list, so callers have to handle null as
        // well as an empty list.
        if (collaterals.size() > max) {
            logger.info("More than " + max + "collateral has AgreementNumber: " + collateral.getAgreementNumber() + "! Return empty list.");
            return null;
        } else {
            return collaterals;
        }
    }

    /**
     * Prepare list of collateral for synchronization based by mutual sharing model.
     *
     */
    public List<Collateral> getCollateralsBySharedModels(Collateral collateral) {
        // Same limit and default as the agreement-number lookup.
        int max = 100;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "synchronizeCollaterals", "maxAgreementNumber");
        } catch (SystemPropertyNotFoundException e) {
        }

        List<ModelingEntity> modelingEntityList = getAllModels(collateral);

        // With no models there is nothing to match, and the query is never run with an empty IN
        // list.
        if (CollectionUtils.isEmpty(modelingEntityList)) {
            return new ArrayList<Collateral>();
        }

        // DISTINCT is needed because the join over modeling relations yields one row per relation.
        // A collateral in two shared models would otherwise appear twice.
        String jpql = "SELECT DISTINCT collateral FROM Collateral collateral "
                + "LEFT JOIN FETCH collateral.allocationCluster allocationCluster "
                + "LEFT JOIN FETCH collateral.actualResult actualResult "
                + "LEFT JOIN FETCH collateral.collateralAsset collateralAsset "
                + "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings "
                + "JOIN collateral.modelingCollateralRelations modelingCollateralRelations "
                + "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId "
                + "AND collateral.state <> 'terminated' "
                + "AND modelingCollateralRelations.modelingEntity IN :modelingEntityList "
                + "AND (collateral.agreementNumber IS NULL OR collateral.agreementNumber = :agreementNumber) ";

        Map<String, Object> params = Maps.newHashMap();
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());
        params.put("modelingEntityList", modelingEntityList);
        params.put("agreementNumber", collateral.getAgreementNumber());

        long start = System.currentTimeMillis();
        // As in the agreement-number lookup, max + 1 rows are read only to tell whether more than
        // max collaterals exist.
        List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, params, 0, max + 1);
        long stop = System.currentTimeMillis();

        if (logger.isDebugEnabled()) {
            logger.debug("Search " + collateral.getBusinessEntityDescriptorId() + " by AgreementNumber " + collateral.getAgreementNumber() + " takes: " + (stop - start) + " ms.");
        }

        // Returns null when the limit is exceeded, like the agreement-number lookup.
        if (collaterals.size() > max) {
            logger.info("More than " + max + "collateral has AgreementNumber: " + collateral.getAgreementNumber() + "! Return empty list.");
            return null;
        } else {
            return collaterals;
        }
    }

    /**
     * Switches synchronization off for the collateral; if exactly one other synchronized collateral
     * remains, switches it off as well.
     */
    @Override
    public void setSynchronizationCollateralToFalse(Collateral collateral, MethodExecutionContext executionContext) {

        // A null flag counts as not synchronized, so nothing happens.
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral())) {

            collateral.setSynchronizationCollateral(false);
            List<Collateral> synchronizedCollaterals = getSynchronizedCollaterals(collateral);
            // The query reads synchronization from the database, so the collateral itself may
            // still be among the results. It is removed before the remaining collaterals are
            // counted.
            synchronizedCollaterals.remove(collateral);
            // One synchronized collateral left alone would have no partner to synchronize with, so
            // it is switched off too. With two or more left, they stay synchronized.
            if(synchronizedCollaterals.size() == 1){
                Collateral synchronizedCollateral = synchronizedCollaterals.get(0);
                synchronizedCollateral.setSynchronizationCollateral(false);
                save(synchronizedCollateral, executionContext);
            }
            save(collateral, executionContext);
        }
    }

    /**
     * Synchronized, non-terminated collaterals of the same entity type and agreement number, with
     * the associations used during synchronization fetched eagerly.
     */
    public List<Collateral> getSynchronizedCollaterals(Collateral collateral) {

        String jpql = "SELECT collateral FROM Collateral collateral " +
                "LEFT JOIN FETCH collateral.allocationCluster allocationCluster " +
                "LEFT JOIN FETCH collateral.actualResult actualResult " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId " +
                "AND collateral.agreementNumber = :agreementNumber " +
                "AND collateral.synchronizationCollateral=true AND collateral.state <> 'terminated' ";


        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", collateral.getAgreementNumber());
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());

        return runJPQLQuery(jpql, Collateral.class, params);
    }

    @Override
    public void synchronizeCollaterals(Collateral collateral, MethodExecutionContext executionContext) {

        /**
         * Apply synchronization for all synch collaterals.
         */
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral()) && CollectionUtils.isNotEmpty(collateral.getSynchronizationCollaterals())) {

            for (Collateral collateralForSycnh : collateral.getSynchronizationCollaterals()) {
                // Terminated collaterals are skipped. Neither data nor a transition is applied to
                // them.
                if (!"terminated".equals(collateralForSycnh.getState())) {
                    synchronizeDataCopy(collateral, collateralForSycnh);
                    // A transition from the current state back to the same state, for example
                    // "approved-to-approved", runs the state machine's validations and post
                    // functions without changing the state. Such a transition must exist for every
                    // state a synchronized collateral can be in.
                    String transitionName = collateralForSycnh.getState() + "-to-" + collateralForSycnh.getState();
                    doTransition(collateralForSycnh, transitionName, true, executionContext);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(collateral.getUnsynchronizationCollaterals())) {

            // Collaterals being unsynchronized get only the flag change and a same-state
            // transition. They receive no data copy and are not checked for termination.
            for (Collateral collateralForSycnh : collateral.getUnsynchronizationCollaterals()) {

                collateralForSycnh.setSynchronizationCollateral(Boolean.FALSE);

                String transitionName = collateralForSycnh.getState() + "-to-" + collateralForSycnh.getState();
                doTransition(collateralForSycnh, transitionName, true, executionContext);
            }
        }

        if (CollectionUtils.isNotEmpty(collateral.getSynchronizeSyndicates())) {

            for (Collateral collateralForSynch : collateral.getSynchronizeSyndicates().keySet()) {
                // Only entries mapped to TRUE are synchronized. FALSE and null values are skipped.
                if (!Boolean.TRUE.equals(collateral.getSynchronizeSyndicates().get(collateralForSynch))) {
                    continue;
                }
                synchronizeSyndicationCopy(collateral, collateralForSynch, executionContext);
                // Syndicate copies are saved directly instead of going through a state transition.
                save(collateralForSynch, executionContext);
            }
        }
    }

    private Long getFunctionId(String referenceId, StateMachineTransitionInstance transitionInstance){
        TransitionConfiguration transitionConfiguration = stateMachineManager.getTransitionDefinition(transitionInstance).getConfiguration();
        List<Function> postFunctions = new ArrayList<>(transitionConfiguration.getPostFunctions());
        Function function = postFunctions.stream().filter(f -> referenceId.equals(f.getReferenceId())).findAny().orElse(null);
        // Yields 0 when the transition has no post function with the given reference id, so the
        // accepted warning is registered under function id 0.
        return function == null?0L:function.getId().longValue();

    }

    private void doTransition(Collateral collateral, String transitionName, boolean isCollateralSynchronization, MethodExecutionContext executionContext) {
        StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine((BusinessEntityHolder) collateral, null).getTransition(transitionName);
        StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition((BusinessEntityHolder) collateral, stateMachineTransition.getStateMachineEntityId(), stateMachineTransition.getId(), executionContext.getTransitionExecutionContext(), false);
        stateMachineTransIns.setEntityInfo(new EntityInfo());

        if (isCollateralSynchronization) {

            // Pre-accepts warning EMSG449 of the showSynchronizeSyndications post function, so
            // that this warning does not stop a transition started by synchronization.
            executionContext.getTransitionExecutionContext().addAcceptedWarning(
                    stateMachineTransIns.getTransitionId(),
                    getFunctionId("showSynchronizeSyndications", stateMachineTransIns),
                    "cscollateral/EMSG449"
            );
        }
        try {
            stateMachineTransIns = stateMachineManager.finishTransition(stateMachineTransIns, executionContext.getTransitionExecutionContext());
        } catch (ValidationException ve){
            // Puts a leading result with the collateral ID in front of the original results, so
            // the error shows which collateral failed. An exception without results is rethrown
            // unchanged.
            if(CollectionUtils.isNotEmpty(ve.getValidationResults())){
                List<ValidationResult> validationResults = Lists.newArrayList(new ValidationResult("cscollateral/errorOnCollateral", collateral.getCollateralID()));
                validationResults.addAll(ve.getValidationResults());
                throw new ValidationException(validationResults);
            }
            throw ve;
        }
    }

    /**
     * Copies only the agreement-level fields listed below. The agreement number is copied too, so
     * the target stays in the same agreement group.
     */
    private void synchronizeDataCopy(Collateral collateral, Collateral collateralForSycnh) {

        // Copy data

        collateralForSycnh.setAgreementNumber(collateral.getAgreementNumber());
        collateralForSycnh.setValidTo(collateral.getValidTo());
        collateralForSycnh.setEffectivenessDate(collateral.getEffectivenessDate());
        collateralForSycnh.setForcedEffectivenessDate(collateral.getForcedEffectivenessDate());

        collateralForSycnh.setElgbDocType(collateral.getElgbDocType());
        collateralForSycnh.setElgbExtLegOpinion(collateral.getElgbExtLegOpinion());
        collateralForSycnh.setElgbDateLegOpinion(collateral.getElgbDateLegOpinion());
        collateralForSycnh.setElgbEnfDocumentation(collateral.getElgbEnfDocumentation());
        collateralForSycnh.setExtRegistrationFrom(collateral.getExtRegistrationFrom());
        collateralForSycnh.setPledgeRegistrarEntryNo(collateral.getPledgeRegistrarEntryNo());
        collateralForSycnh.setPledgeRegistrarName(collateral.getPledgeRegistrarName());

        collateralForSycnh.setValidToForFutureReceivables(collateral.getValidToForFutureReceivables());
        collateralForSycnh.setSealDate(collateral.getSealDate());
        collateralForSycnh.setSignedDate(collateral.getSignedDate());
        collateralForSycnh.setLienCreatedInfoDate(collateral.getLienCreatedInfoDate());
        collateralForSycnh.setValidToForFutureReceivables(collateral.getValidToForFutureReceivables());
        collateralForSycnh.setSecuringOtherFutureLoans(collateral.getSecuringOtherFutureLoans());
        collateralForSycnh.setValidToForOtherFutureRec(collateral.getValidToForOtherFutureRec());
        collateralForSycnh.setAmountOfOtherFutureDebts(collateral.getAmountOfOtherFutureDebts());
        collateralForSycnh.setCurrencyOfAmountOfOtherFutureDebts(collateral.getCurrencyOfAmountOfOtherFutureDebts());
        collateralForSycnh.setContractualLimitation(collateral.getContractualLimitation());
        collateralForSycnh.setLimitFixedAmount(collateral.getLimitFixedAmount());


        collateralForSycnh.setCurrency(collateral.getCurrency());

        collateralForSycnh.setCollectionBankAccount(collateral.getCollectionBankAccount());
    }

    private void synchronizeSyndicationCopy(Collateral collateral, Collateral collateralForSynch, MethodExecutionContext executionContext) {
        // Copy all data regarding to syndications

        collateralForSynch.setSyndicatedLoan(collateral.getSyndicatedLoan());
        collateralForSynch.setSyndicatedCSIsAgent(collateral.getSyndicatedCSIsAgent());
        collateralForSynch.setSyndicateCSPercentage(collateral.getSyndicateCSPercentage());

        /**
         * Remove and copy old syndication agent and copy from collateral
         */
        if (collateral.getSyndicationAgent() != null) {

            // A lazy, uninitialized agent is loaded explicitly, so that the existing agent can be
            // unlinked and deleted before it is replaced.
            if (!Hibernate.isInitialized(collateralForSynch.getSyndicationAgent())) {
                collateralForSynch.setSyndicationAgent(fetchSyndicationAgent(collateralForSynch));
            }

            if (collateralForSynch.getSyndicationAgent() != null) {
                // Both links are cleared before the delete, so the old agent no longer points at
                // the collateral or partner.
                collateralForSynch.getSyndicationAgent().setAgentCollateral(null);
                collateralForSynch.getSyndicationAgent().setPartner(null);
                delete(collateralForSynch.getSyndicationAgent(), executionContext);
                collateralForSynch.setSyndicationAgent(null);
            }
            // The agent is copied, not shared, because each syndication partner points back to
            // exactly one collateral.
            SyndicationPartner agentCopy = CSCollateralUtils.copySyndicationPartner(collateral.getSyndicationAgent());
            agentCopy.setAgentCollateral(collateralForSynch);
            collateralForSynch.setSyndicationAgent(agentCopy);
        }

        /**
         * Remove and copy old syndication partners list and copy from collateral
         */
        if (!Hibernate.isInitialized(collateralForSynch.getSyndicationPartners())) {
            collateralForSynch.setSyndicationPartners(fetchSyndicationPartners(collateralForSynch));
        }

        // The target's partners are always deleted and replaced. If the source has no partners,
        // the target ends up with an empty set.
        for (SyndicationPartner sp : collateralForSynch.getSyndicationPartners()) {
            sp.setCollateral(null);
            sp.setPartner(null);
            delete(sp, executionContext);
        }
        // A fresh set replaces the old collection, which now holds only deleted partners.
        collateralForSynch.setSyndicationPartners(new HashSet<>());
        for (SyndicationPartner sp : collateral.getSyndicationPartners()) {
            SyndicationPartner copy = CSCollateralUtils.copySyndicationPartner(sp);
            copy.setCollateral(collateralForSynch);
            collateralForSynch.getSyndicationPartners().add(copy);
        }
    }

    public boolean preconditionOfAutomaticCollateralActivation(Collateral collateral,
                                                               ModelingEntity modelingEntity) {
        // Leaves the modeling entity set on the collateral after the check.
        collateral.setCurrentModeling(modelingEntity);
        return ModelingRuleFunctions.preconditionOfAutomaticCollateralActivation(collateral);
    }

    /**
     * Find all collateral functional units that can be automatically allocated.
     * @return set of collateral fus
     */
    @Override
    public Set<CollateralFunctionalUnit> findAllCollateralFuForPsuedoAllocation() {
        TypedQuery<CollateralFunctionalUnit> query = getEntityManager().createQuery("select cfu from CollateralFunctionalUnit cfu where " +
                "cfu.sealDate < :sealDate and " +
                "cfu.state = :state and " +
                //Modeling constraints
                "exists (select r from ModelingCollateralRelation r join r.modelingEntity m " +
                "where m.state = :modelState and r.collateral = cfu)", CollateralFunctionalUnit.class);

        // Seal dates strictly before one day after the system date qualify. For example, a system
        // date of midnight on day D gives a cutoff of midnight on D+1, so anything sealed during D
        // is included.
        Date nextDay = new DateTime(batchManager.getSystemDate()).plusDays(1).toDate();
        query.setParameter("sealDate", nextDay);
        query.setParameter("state", "approved");
        query.setParameter("modelState", ModelingEntity.State.approved.toString());

        // The set drops any duplicate units returned by the query.
        return Sets.newHashSet(query.getResultList());
    }

    public Collateral findByCollateralId(String collateralId) {
        return runJPQLQueryWithSingleResult("select c from Collateral c where c.collateralID = ?", Collateral.class, collateralId);
    }

    @Override
    public PrnFuturePledgeContainer findFuturePledgeContainerByCollateral(Collateral collateral){
        return runJPQLQueryWithSingleResult("select c from PrnFuturePledgeContainer c " +
                "where c.collateral = ?", PrnFuturePledgeContainer.class, collateral);
    }

    @Override
    public PrnREItemPledgeShareContainer findREItemPledgeShareContainerByCollateral(Collateral collateral){
        return runJPQLQueryWithSingleResult("select c from PrnREItemPledgeShareContainer c " +
                "where c.collateral = ?", PrnREItemPledgeShareContainer.class, collateral);
    }

    /**
     * Collaterals that should receive workflows to confirm termination or not.
     * @param partner business entity to search collaterals, that are linked with his loans
     * @return collaterals to confirm
     */
    public List<Collateral> findCollateralsToConfirmForExternalWorkflowRelevancy(Partner partner){
        final String jpql =
                "SELECT c FROM Collateral c " +
                        "LEFT JOIN FETCH c.loanCollateralLinks loanCollateralLinks " +
                        "LEFT JOIN FETCH loanCollateralLinks.loan loan " +
                        "LEFT JOIN FETCH c.relationChangeItems relationChangeItems " +
                        "LEFT JOIN FETCH relationChangeItems.basicLoan loan2 " +
                        "LEFT JOIN FETCH loan.mainDebtor mainDebtor " +
                        "LEFT JOIN FETCH mainDebtor.partner partner " +
                        "LEFT JOIN FETCH loan2.mainDebtor mainDebtor " +
                        "LEFT JOIN FETCH mainDebtor.partner partner " +
                        "WHERE c.state = 'activated' AND c.gracePeriodDate IS NOT NULL AND partner = ? AND partner.clientCategory = 'CORPORATE'";

        List<Collateral> collaterals = runJPQLQuery(jpql,
                Collateral.class, partner);

        // The iterator allows filtering the query result in place.
        Iterator<Collateral> it = collaterals.iterator();

        while (it.hasNext()) {
            Collateral collateral = it.next();
            BasicLoan maxLoan = null;
            // Picks the linked loan with the latest termination date. Loans without a termination
            // date are ignored, and on a tie the first one found is kept.
            for(LoanCollateralLink link : collateral.getLoanCollateralLinks()){
                BasicLoan loan = link.getLoan();
                if(loan.getTerminationDate() != null && (maxLoan == null || maxLoan.getTerminationDate().before(loan.getTerminationDate()))){
                    maxLoan = loan;
                }
            }
            // A collateral is dropped when no linked loan has a termination date, or when the
            // partner is not the main debtor of the last-terminating loan.
            if(maxLoan == null || !maxLoan.getMainDebtor().getPartner().equals(partner)){
                it.remove();
            } else if(!NotificationRules.isGenerateTerminationDocument(collateral, maxLoan)){
                it.remove();
            }
        }
        return collaterals;
    }

    /**
     * DISTINCT removes the duplicate rows caused by the fetch joins over loan links and relation
     * change items.
     */
    public List<Collateral> fetchCollateralAssetForCollaterals(Collection<Collateral> collaterals) {
        final String jpql =
                "SELECT DISTINCT collateral FROM Collateral collateral " +
                        "LEFT JOIN FETCH collateral.loanCollateralLinks loanCollateralLinks " +
                        "LEFT JOIN FETCH collateral.relationChangeItems relationChangeItems " +
                        "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                        "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                        "WHERE collateral in :collaterals ";

        Map<String, Object> params = new HashMap<>();
        params.put("collaterals", collaterals);

        return runJPQLQuery(jpql, Collateral.class, params);
    }
}
