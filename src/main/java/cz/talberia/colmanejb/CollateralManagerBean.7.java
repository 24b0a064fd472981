package cz.talberia.colmanejb;
import com.google.common.collect.Lists;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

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
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());

    @EJB
    private AllocationClusterManager clusterManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private ModelValidation modelValidationManager;

    @EJB
    private CSBatchManager batchManager;

    @EJB
    private ColmanUserManager colmanUserManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private CollateralManager collateralManager;

    @Override
    public Set<String> findAllBorrowerPartnerDescriptionForCollateral(Collateral c) {
        Set<String> result = new HashSet<>();
        // Borrowers are collected both from direct loan links and from relation change items.
        // Terminated loans are excluded, and the set removes duplicates across both queries.
        List<String> borrowerDescriptions = this.runJPQLQuery("SELECT DISTINCT borrower.partner.description FROM BasicLoan loan LEFT JOIN loan.borrowers borrower " +
                "LEFT JOIN borrower.partner bPartner" +
                "LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=? and loan.status <> ? ", new Object[]{c, "Terminated"});
        if (CollectionUtils.isNotEmpty(borrowerDescriptions)) {
            result.addAll(borrowerDescriptions);
        }

        List<String> borrowerDescriptionsBychangeItems =
                this.runJPQLQuery("SELECT DISTINCT borrower.partner.description FROM BasicLoan loan LEFT JOIN loan.borrowers borrower " +
                        "LEFT JOIN borrower.partner bPartner" +
                        "LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? and loan.status <> ? ", new Object[]{c, "Terminated"});
        if (CollectionUtils.isNotEmpty(borrowerDescriptionsBychangeItems)) {
            result.addAll(borrowerDescriptionsBychangeItems);
        }

        return result;
    }

    /**
     * get e-mail list of RSMs of main debtors' clients
     */
    @Override
    public List<String> getRsmEmailsForMainDebtors(Collateral collateral) {
        List<Partner> mainDebtors = this.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral " +
                "JOIN collateral.loanCollateralLinks link " +
                "JOIN link.loan loan " +
                "JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner partner " +
                "WHERE collateral=?", Partner.class, new Object[]{collateral});
        return getRsmEmailsFor(mainDebtors);
    }

    /**
     * get e-mail list of RSMs of providers' clients
     */
    @Override
    public List<String> getRsmEmailsForProviders(Collateral collateral) {
        List<Partner> collateralProviders = this.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral " +
                "JOIN collateral.collateralProviders provider " +
                "JOIN provider.partner partner " +
                "WHERE collateral=?", Partner.class, new Object[]{collateral});
        return getRsmEmailsFor(collateralProviders);
    }

    /**
     * get e-mail list of primary relationship manager employee of partners' clients
     *
     * @param partners is list of partners
     * @return e-mail list
     */
    @Override
    public List<String> getRsmEmailsFor(List<Partner> partners) {
        // Null or empty input returns a new empty list without querying.
        if (partners == null || partners.isEmpty()) {
            return new ArrayList<>();
        }
        List<Partner> loadedPartners = Lists.newArrayList();

        for (Partner partner : partners) {
            // With no execution context bound to the thread, the partner data is loaded as the
            // system user.
            MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
            if (executionContext == null) {
                executionContext = new CSMethodExecutionContext(User.SYSTEM_USER, true);
            }

            // The query below runs on the partners returned by loadOutdatedClientData, not on the
            // ones passed in.
            loadedPartners.add(partnerManager.loadOutdatedClientData(partner, executionContext));
        }

        Map<String, Object> params = new HashMap<>();
        params.put("partners", loadedPartners);
        List<CSEmployee> employeeList = this.runJPQLQuery("SELECT DISTINCT employee FROM Partner partner " +
                "JOIN partner.clientServicing clientServicing " +
                "JOIN clientServicing.positions position " +
                "JOIN position.employees employee " +
                "WHERE partner in :partners " +
                "AND position.primary=true " +
                "AND employee.primary=true", CSEmployee.class, params);

        List<String> emailList = new ArrayList<String>(employeeList.size());
        for (CSEmployee employee : employeeList) {
            String employeeUsername = employee.getUsername();
            ColmanUser colmanUser = colmanUserManager.getColmanUser(employeeUsername);

            // Users that are unknown or have no e-mail are skipped. Addresses are de-duplicated
            // and keep query order.
            if (colmanUser != null && !StringUtils.isEmpty(colmanUser.getEmail())) {
                if (!emailList.contains(colmanUser.getEmail())) {
                    emailList.add(colmanUser.getEmail());
                }
            }
        }

        return emailList;
    }

    /**
     * Checks whether all partner loan roles that have a partner refer to partners with the same CLUID
     * (compared case-insensitively; roles without partner or CLUID are skipped).
     *
     * @param partnerLoanRoles roles to check
     * @return true if no two differing CLUIDs follow each other
     */
    public boolean allHaveTheSamePartner(Collection<PartnerLoanRole> partnerLoanRoles) {
        boolean result = true;
        String cluid = null;
        String previousCluid = null;
        for (PartnerLoanRole partnerLoanRole : partnerLoanRoles) {
            Partner partner = partnerLoanRole.getPartner();
            // Roles without a partner leave previousCluid unchanged.
            if (partner == null) {
                continue;
            }
            cluid = partner.getCluid();
            if (previousCluid != null && cluid != null) {
                if (!cluid.equalsIgnoreCase(previousCluid)) {
                    result = false;
                    break;
                }
            }
            // A partner without CLUID sets previousCluid to null, so the next CLUID is not
            // compared with the ones before it.
            previousCluid = cluid;
        }
        return result;
    }

    @Override
    public void updateClustersOnTermination(Collateral input, MethodExecutionContext executionContext) {
        // The collateral is reloaded by id so its loan links come from the current persistence
        // context. The flush makes pending changes visible to the cluster manager.
        Collateral c = find(Collateral.class, input.getId());
        this.getEntityManager().flush();
        for (LoanCollateralLink loanCollateralLink : c.getLoanCollateralLinks()) {
            this.clusterManager.updateClusterOnSplit(c, loanCollateralLink.getLoan());
            // Flushing after each split lets the next split see the cluster changes of the
            // previous one.
            this.getEntityManager().flush();
        }
    }

    @Override
    public void terminateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext) {
        Collateral localCollateral = collateral;
        // When the agreements collection is an uninitialized lazy proxy, the collateral is
        // reloaded by id before the collection is iterated.
        if (!Hibernate.isInitialized(collateral.getOtherAgreements())) {
            localCollateral = this.find(Collateral.class, collateral.getId());
        }

        if (CollectionUtils.isNotEmpty(localCollateral.getOtherAgreements())) {
            for (OtherAgreement otherAgreement : localCollateral.getOtherAgreements()) {
                // The previous validTo is kept so reactivateOtherAgreements can restore it.
                // Terminating twice without reactivating in between overwrites the kept value with
                // the termination time.
                otherAgreement.setValidToBeforeTermination(otherAgreement.getValidTo());
                otherAgreement.setValidTo(this.batchManager.getSysdateWithTime());

                this.save(otherAgreement, executionContext);
            }
        }
    }

    @Override
    public void reactivateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext) {
        Collateral localCollateral = collateral;
        if (!Hibernate.isInitialized(collateral.getOtherAgreements())) {
            localCollateral = this.find(Collateral.class, collateral.getId());
        }

        if (CollectionUtils.isNotEmpty(localCollateral.getOtherAgreements())) {
            for (OtherAgreement otherAgreement : localCollateral.getOtherAgreements()) {
                // Restores the validTo kept at termination and clears the kept value, so a later
                // termination stores a fresh one.
                otherAgreement.setValidTo(otherAgreement.getValidToBeforeTermination());
                otherAgreement.setValidToBeforeTermination(null);
                this.save(otherAgreement, executionContext);
            }
        }
    }

    public void switchOtherAgreement(OtherAgreement otherAgreement, MethodExecutionContext executionContext) {
        Collateral collateral = this.find(Collateral.class, otherAgreement.getCollateral().getId());
        // The copy must be taken before any field is overwritten, because the fields are swapped
        // between the agreement and the collateral.
        OtherAgreement copyOfOtherAgreement = (OtherAgreement) businessEntityManager.copyEntity(otherAgreement);

        // set object fields
        otherAgreement.setAgreementNumber(collateral.getAgreementNumber());
        otherAgreement.setValidFrom(collateral.getEffectivenessDate());
        otherAgreement.setValidTo(collateral.getValidTo());
        otherAgreement.setValidToFutureReceivables(collateral.getValidToForFutureReceivables());
        otherAgreement.setSignedDate(collateral.getSignedDate());
        otherAgreement.setSealDate(collateral.getSealDate());
        otherAgreement.setExtRegistrationFrom(collateral.getExtRegistrationFrom());
        otherAgreement.setPledgeRegistrarEntryNo(collateral.getPledgeRegistrarEntryNo());
        otherAgreement.setSourceSystemID(collateral.getSourceSystemID());
        otherAgreement.setSourceID(collateral.getSourceID());
        otherAgreement.setLienCreatedInfoDate(collateral.getLienCreatedInfoDate());

        // The values come from the copy taken before the agreement was overwritten. Reading them
        // from otherAgreement would give the collateral its own values back.
        collateral.setAgreementNumber(copyOfOtherAgreement.getAgreementNumber());
        collateral.setEffectivenessDate(copyOfOtherAgreement.getValidFrom());
        collateral.setValidTo(copyOfOtherAgreement.getValidTo());
        collateral.setValidToForFutureReceivables(copyOfOtherAgreement.getValidToFutureReceivables());
        collateral.setSignedDate(copyOfOtherAgreement.getSignedDate());
        collateral.setSealDate(copyOfOtherAgreement.getSealDate());
        collateral.setExtRegistrationFrom(copyOfOtherAgreement.getExtRegistrationFrom());
        collateral.setPledgeRegistrarEntryNo(copyOfOtherAgreement.getPledgeRegistrarEntryNo());
        collateral.setSourceSystemID(copyOfOtherAgreement.getSourceSystemID());
        collateral.setSourceID(copyOfOtherAgreement.getSourceID());
        collateral.setLienCreatedInfoDate(copyOfOtherAgreement.getLienCreatedInfoDate());

        // Validation runs before either save, so nothing is saved if it throws.
        this.validateAfterSwitch(collateral);

        this.save(otherAgreement, executionContext);
        this.save(collateral, executionContext);
    }

    private void validateAfterSwitch(Collateral collateral) {
        CSCollateralRuleContainer collateralRuleContainer = new CSCollateralRuleContainer();
        collateralRuleContainer.validateObligatoryFields(collateral);
    }

    @Override
    public List<OtherAgreement> getOtherAgreementsForCollateral(Long collateralId, boolean fetchTerminated) {
        String jpql = "SELECT agreement FROM OtherAgreement agreement LEFT JOIN FETCH agreement.collateral WHERE agreement.collateral.id = ?";
        if (!fetchTerminated) {
            // Without terminated agreements, only those with no validTo or with validTo on or
            // after the system property sysdate are kept. The parameter array order must follow
            // the placeholders.
            jpql += " AND (agreement.validTo IS NULL OR agreement.validTo >= ?)";
            // This is the configured system date, not the server clock.
            Date sysdate = this.systemPropertyManager.getPropertyValueAsDate("wdp", "sysdate", "sysdate");
            return this.runJPQLQuery(jpql, new Object[]{collateralId, sysdate});
        } else {
            return this.runJPQLQuery(jpql, new Object[]{collateralId});
        }
    }

    public OtherAgreement fetchOtherAgreement(OtherAgreement otherAgreement) {
        // If the collateral is already initialized the instance is returned as is. Otherwise the
        // same instance gets the collateral from a freshly loaded copy, passed through
        // getImplementation.
        if (Hibernate.isInitialized(otherAgreement.getCollateral())) {
            return otherAgreement;
        } else {
            OtherAgreement localOtherAgreement = find(OtherAgreement.class, otherAgreement.getId());
            otherAgreement.setCollateral((Collateral) CollateralAssetBatchHelper.getImplementation(localOtherAgreement.getCollateral()));
            return otherAgreement;
        }
    }

    private ValidationResult getValidationResult(Collateral collateral, ModelingEntity modelingEntity) {
        ValidationResult validationResult = null;
        if (modelingEntity == null) {
            validationResult = this.modelValidationManager.createActivationSignalList(Lists.newArrayList(collateral), true);
        } else {
            // The modeling is set on the collateral before the signal list is built with it.
            collateral.setCurrentModeling(modelingEntity);
            validationResult = this.modelValidationManager.createActivationSignalList(Lists.newArrayList(collateral), modelingEntity, true);
        }
        return validationResult;
    }

    public ValidationResult preactivateCollaterals(Set<Collateral> collaterals, MethodExecutionContext executionContext, boolean faultTolerantMode) {
        return preactivateCollaterals(collaterals, null, executionContext, faultTolerantMode);
    }

    /**
     * Batch preactivation.
     *
     * @param collaterals       set of collaterals to activate
     * @param modelingEntity    modeling to be used for this all collaterals
     * @param executionContext  context with user info
     * @param faultTolerantMode whether to continue with next collateral is case of exception
     * @return collected validation results of collaterals that were not valid or failed, or null if there were none
     */
    @Override
    public ValidationResult preactivateCollaterals(Set<Collateral> collaterals, ModelingEntity modelingEntity, MethodExecutionContext executionContext, boolean faultTolerantMode) {
        ValidationResult allValidationResult = null;
        Map<Long, Map<Document, CollateralActivationDocumentSettings>> activationStuff = new HashMap<>();
        for (Collateral collateral : collaterals) {
            if (modelingEntity != null) {
                // Reloaded on every iteration because the clear at the end of the previous
                // iteration detaches the modeling entity.
                modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
            }
            // The collateral from the input set is replaced by a managed instance, which is needed
            // after each clear.
            collateral = find(Collateral.class, collateral.getId());
            ValidationResult validationResult = getValidationResult(collateral, modelingEntity);

            logger.info(collateral + " Preactivation enabled: " + validationResult.isValid(true));
            if (validationResult.isValid(true)) {
                try {
                    this.createAccountRestraintsFor(Lists.newArrayList(collateral), true, executionContext);
                } catch (Exception e) {
                    logger.error("", e);
                    new BaseException("createAccountRestraintsFor:" + collateral.getCollateralID());
                }

                // save temp documents
                if (!CollectionUtils.isEmpty(collateral.getTempPrimaryDocuments())) {
                    activationStuff.put(collateral.getId(), new HashMap<>());
                    for (Document document : collateral.getTempPrimaryDocuments()) {
                        activationStuff.get(collateral.getId()).put(document, document.getTempCollateralActivationDocumentSetting());
                    }
                }
                try {
                    collateral.setEnableTransition(true);
                    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(Collateral.class);
                    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor, null);

                    StateMachineTransition approveTransition = stateMachine.getTransition("preactivate");

                    CSTransitionExecutionContextImpl ctx = new CSTransitionExecutionContextImpl(executionContext.getUserId());
                    ctx.setEntityId(collateral.getId().toString());
                    ctx.setBusinessEntityDescriptorId(collateral.getBusinessEntityDescriptorId());
                    ctx.setTransitionId(approveTransition.getId());
                    StateMachineTransitionInstance stateMachineTransitionInstance = stateMachineManager.startTransition(collateral, approveTransition.getStateMachineEntityId(), approveTransition.getId(), ctx, false);

                    // A fresh EntityInfo replaces whatever startTransition attached, and it
                    // carries the skip flag into finishTransition.
                    stateMachineTransitionInstance.setEntityInfo(new EntityInfo());
                    stateMachineTransitionInstance.getEntityInfo().getCustomParameters().put("SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS", Boolean.TRUE);
                    stateMachineManager.finishTransition(stateMachineTransitionInstance, ctx);
                } catch (Exception e) {
                    logger.error("Failed activation of " + collateral + " faultTolerantMode: " + faultTolerantMode, e);
                    // Without fault tolerant mode the first failed transition aborts the whole
                    // batch. With it, the collateral is marked as failed, its result is merged,
                    // and the loop continues.
                    if (!faultTolerantMode) {
                        throw e;
                    } else {
                        validationResult.addFailedCollateral(collateral);
                        if (allValidationResult == null) {
                            allValidationResult = new ValidationResult();
                        }
                        allValidationResult.concat(validationResult);
                    }
                }
            } else {
                if (allValidationResult == null) {
                    allValidationResult = new ValidationResult();
                }
                allValidationResult.concat(validationResult);
            }
            // The persistence context is flushed and cleared after every collateral, so each
            // iteration starts from freshly loaded entities and earlier collaterals are detached
            // from here on.
            this.getEntityManager().flush();
            this.getEntityManager().clear();
            logger.info(collateral + " processing done.");
        }

        // save the temp documents of collaterals that got activated
        for (Long id : activationStuff.keySet()) {
            Collateral collateral = find(Collateral.class, id);
            if (Collateral.States.ACTIVATED.equals(collateral.getState()) && !activationStuff.isEmpty()) {
                // The call goes through the injected CollateralManager business interface rather
                // than this, so it passes through the EJB container.
                this.collateralManager.saveCollateral(collateral, activationStuff.get(id), executionContext);
            }
        }

        this.getEntityManager().flush();
        this.getEntityManager().clear();
        return allValidationResult;
    }

    @Override
    public BigDecimal calculateFreeCollateralValuePercentage(Long collateralId) {
        if (collateralId == null) {
            return BigDecimal.ZERO;
        }

        // The asset is looked up again by its own id after it is reached through the collateral.
        CollateralAsset collateralAsset = this.find(Collateral.class, collateralId).getCollateralAsset();
        collateralAsset = this.find(CollateralAsset.class, collateralAsset.getId());
        // Floating assets always report zero free percentage, as does a collateral with no
        // allocation result.
        if (collateralAsset.isFloatingAsset()) {
            return BigDecimal.ZERO;
        }

        AssetAllocationResult assetAllocationResult = (AssetAllocationResult) modelingManager.getLatestAllocationResult(collateralAsset, null, AssetAllocationResult.class);

        if (assetAllocationResult == null) {
            return BigDecimal.ZERO;
        }


        // Free share is |realizable - allocated| / realizable, rounded to 6 digits, with ZERO
        // passed as the fallback to divideWithNullHandling. Example: realizable 1000, allocated
        // 750 gives 0.250000. Because of abs, allocated 1200 also gives 0.200000.
        return NullSafeBigDecimalMethod.roundTo6Digits(
                NullSafeBigDecimalMethod.divideWithNullHandling(
                        assetAllocationResult.getRealizableValueBCCY().subtract(assetAllocationResult.getAllocatedValueBCCY()).abs(),
                        assetAllocationResult.getRealizableValueBCCY(), BigDecimal.ZERO));
    }

    public BigDecimal calculateFreeCollateralBaseValue(Long collateralId) {
        return this.calculateFreeCollateralBaseValue(null, this.find(Collateral.class, collateralId).getCollateralAsset(), false);
    }

    @Override
    public BigDecimal calculateFreeCollateralBaseValue(Collection<ModelingEntity> modelingEntities, CollateralAsset collateralAsset, boolean fromCos) {
        collateralAsset = this.find(CollateralAsset.class, collateralAsset.getId());

        AssetAllocationResult assetAllocationResult = (fromCos) ? (AssetAllocationResult) modelingManager.getLatestAllocationResultFromCos(collateralAsset, modelingEntities, AssetAllocationResult.class)
                : (AssetAllocationResult) modelingManager.getLatestAllocationResult(collateralAsset, modelingEntities, AssetAllocationResult.class);

        // The missing-result check comes before the floating check, so a floating asset with no
        // allocation result yields ONE, not ZERO.
        if (assetAllocationResult == null) {
            return BigDecimal.ONE;
        }

        if (!collateralAsset.isFloatingAsset()) {
            // Residual / realizable, rounded to 6 digits. Example: residual 300, realizable 1200
            // gives 0.250000.
            return NullSafeBigDecimalMethod.roundTo6Digits(NullSafeBigDecimalMethod.divideWithNullHandling(assetAllocationResult.getResidualValueBCCY(), assetAllocationResult.getRealizableValueBCCY(), BigDecimal.ZERO));
        }
        return BigDecimal.ZERO;
    }

    @Override
    public String calculateApprovalState(Collateral collateral) {
        String approvalState;
        // Preactivated and activated map to legal, and terminated maps to legalTerminated, without
        // querying modelings.
        if (Lists.newArrayList("preactivated", "activated").contains(collateral.getState())) {
            approvalState = "legal";
        } else if ("terminated".equals(collateral.getState())) {
            approvalState = "legalTerminated";
        } else {
            List<Object[]> result = runSQLQuery("select m.state, count(m.id) from CMS_MODELING_ENTITY m " +
                    "join CMS_MODELING_ELEMENT_RELATION rel on rel.model_id = m.id where rel.COLLATERAL_ID = ? " +
                    "GROUP BY m.state", new Object[]{collateral.getId()});
            Map<ModelingEntity.State, Long> stateCountMap = ApprovalStateUtil.transformResult(result);
            // Counts the modelings linked to the collateral by state. Any approved modeling wins
            // over proposed ones, and with neither the state is new.
            if (stateCountMap.get(ModelingEntity.State.approved) > 0) {
                approvalState = "approved";
            } else if (stateCountMap.get(ModelingEntity.State.proposed) > 0) {
                approvalState = "proposed";
            } else {
                approvalState = "new";
            }
        }
        return approvalState;
    }

    public CollateralAsset getAsset(Long collateralId) {
        // The inner join means a collateral without an asset yields no row.
        String jpql = "select asset from Collateral collateral inner join collateral.collateralAsset asset where collateral.id = ?";
        return (CollateralAsset) this.runJPQLQueryWithSingleResult(jpql, CollateralAsset.class, new Object[]{collateralId});

    }

}
