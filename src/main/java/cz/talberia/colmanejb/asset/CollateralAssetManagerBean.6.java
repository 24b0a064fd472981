package cz.talberia.colmanejb.asset;
import com.google.common.collect.Lists;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.daughtercompanies.DCCollateralAsset;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.valuation.ValuationManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralAssetManagerBean.class);

    private static final List<String> RX_RATINGS = Lists.newArrayList("R1", "R1A", "R1B", "R2A", "R2B", "R2C", "R3",
            "R4", "R5", "L");


    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    @EJB
    private CSBatchManager batchManager;

    @EJB
    private ValuationManager valuationManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private CollateralAssetBatchBaseValue baseValueCalculator;

    public void validateMovableAssetItems(MovableAsset movableAsset, MethodExecutionContext executionContext) {
        final List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE mai.asset = ?",
                MovableAssetItem.class, new Object[]{movableAsset});

        // Every item is checked for the same-asset link before any other-asset check. That error
        // cannot be bypassed, while the other-asset error is skipped once its warning is accepted
        // in the execution context.
        for (final MovableAssetItem movableAssetItem : list) {
            if (validateHasItemSameAsset(movableAssetItem, movableAsset)) {
                throw new ValidationException("cscollateral/existingItemLinkedSameAsset", false);
            }
        }

        for (final MovableAssetItem movableAssetItem : list) {
            if (validateHasItemAnotherAsset(movableAssetItem, movableAsset)
                    && !executionContext.isWarningAccepted("cscollateral/existingItemLinkedOtherAsset")) {
                throw new ValidationException("cscollateral/existingItemLinkedOtherAsset", true);
            }
        }
    }

    @Override
    public CollateralAsset findCollateralAssetEagerly(final Long collateralAssetId) {
        CollateralAsset collateralAsset;
        // The caller's flush mode is saved here and restored in finally, so the temporary COMMIT
        // mode never outlives this call, even if the query throws.
        final FlushModeType flushMode = getEntityManager().getFlushMode();
        try {
            // avoid auto flushing before the SELECT
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            // DISTINCT is required because fetch-joining a collection repeats the root row once
            // per child. The single-result helper returns null for more than one row, so without
            // it any asset with two collaterals would come back null.
            collateralAsset = runJPQLQueryWithSingleResult("select distinct ca from CollateralAsset ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings where ca.id = ?",
                    CollateralAsset.class,
                    collateralAssetId);

            // These calls discard their result and only touch each lazy collection so it loads
            // while the session is open. Removing them makes later access outside the transaction
            // fail with a lazy initialization error.
            CollectionUtils.isNotEmpty(collateralAsset.getAssetItems());
            CollectionUtils.isNotEmpty(collateralAsset.getLoanAssetAllResults());
            CollectionUtils.isNotEmpty(collateralAsset.getThirdPartyPledges());
            CollectionUtils.isNotEmpty(collateralAsset.getValuations());
            if (collateralAsset.getAllocationCluster() != null) {
                collateralAsset.getAllocationCluster().getId();
            }
            CollectionUtils.isNotEmpty(collateralAsset.getInsurances());
        } finally {
            getEntityManager().setFlushMode(flushMode);
		}

        return collateralAsset;
    }

    @Override
    public CollateralAsset findCollateralAssetEagerlyWithNewEntityManager(final Long collateralAssetId) {
        // This entity manager is separate from the container's persistence context. Everything the
        // caller needs must be loaded before it is closed below, because the returned asset is
        // detached from then on.
        final EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        CollateralAsset collateralAsset = null;
        try {
            collateralAsset = runJPQLQueryWithSingleResult(em, "select distinct ca from CollateralAsset ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings where ca.id = ?",
                    CollateralAsset.class,
                    collateralAssetId);
            CollectionUtils.isNotEmpty(collateralAsset.getAssetItems());
            CollectionUtils.isNotEmpty(collateralAsset.getLoanAssetAllResults());
            CollectionUtils.isNotEmpty(collateralAsset.getThirdPartyPledges());
            CollectionUtils.isNotEmpty(collateralAsset.getValuations());
            if (collateralAsset.getAllocationCluster() != null) {
                collateralAsset.getAllocationCluster().getId();
            }
            CollectionUtils.isNotEmpty(collateralAsset.getInsurances());
        } finally {
            // Failures while clearing or closing are only logged, so an asset that was already
            // loaded is still returned.
            try {
                em.clear();
                em.close();
            } catch (final Exception e) {
                logger.error("", e);
            }
        }

        return collateralAsset;
    }

    private <E extends AuditedEntity<?>> List<E> runJPQLQuery(final EntityManager em, final String jpql, final Class<E> clazz, final Object... params) {
        Assert.notNull(params, "Params must be non null!");
        final TypedQuery<E> query = em.createQuery(jpql, clazz);
        if (params != null) {
            // JPQL positional parameters are 1-based, so params[0] binds to parameter 1.
            for (int pos = 0; pos < params.length; pos++) {
                query.setParameter(pos + 1, params[pos]);
            }
        }
        return query.getResultList();
    }

    /**
     * Returns null when there are no rows and also when there are several rows. It never throws
     * for a result count, so callers must treat null as "not exactly one".
     */
    private <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(final EntityManager em, final String jpql, final Class<E> clazz, final Object... params) {
        Assert.notNull(params, "Params must be non null!");
        final TypedQuery<E> query = em.createQuery(jpql, clazz);
        if (params != null) {
            for (int pos = 0; pos < params.length; pos++) {
                query.setParameter(pos + 1, params[pos]);
            }
        }
        final List<E> resultList = query.getResultList();
        E result = null;
        if (resultList != null && !resultList.isEmpty()) {
            if (resultList.size() == 1) {
                result = resultList.get(0);
            }
        }
        return result;
    }

    @Override
    public List<ReceivableBankAccount> findBankAccountsForReceivableAsset(ReceivableAsset receivableAsset) {
        // If the collection is already loaded, a copy is returned without querying, so callers can
        // modify the list without touching the entity's collection.
        if (Hibernate.isInitialized(receivableAsset.getBankAccounts())) {
            return new ArrayList<ReceivableBankAccount>(receivableAsset.getBankAccounts());
        }
        List<ReceivableBankAccount> bankAccountList = runJPQLQuery(
                "SELECT ba FROM ReceivableAsset ra JOIN ra.bankAccounts ba where ra.id = ?",
                ReceivableBankAccount.class,
                new Object[]{receivableAsset.getId()});
        return bankAccountList;
    }

    @Override
    public List<ReceivableBankAccount> findBankAccountsForReceivableAssetWithNewEntityManager(final Long receivableAssetId) {
        final EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        List<ReceivableBankAccount> bankAccountList = null;
        try {
            bankAccountList = runJPQLQuery(em, "SELECT ba FROM ReceivableAsset ra JOIN ra.bankAccounts ba where ra.id = ?",
                    ReceivableBankAccount.class,
                    receivableAssetId);
        } finally {
            try {
                em.clear();
                em.close();
            } catch (final Exception e) {
                logger.error("", e);
            }
        }

        return bankAccountList;
    }

    @Override
    public Collection<AccountBlockage> findAccountBlockagesForDepositAsset(DepositAsset depositAsset) {
        // Unlike the receivable variant, this returns the entity's own collection, not a copy.
        if (Hibernate.isInitialized(depositAsset.getAccountBlockages())) {
            return depositAsset.getAccountBlockages();
        }
        // An unsaved asset has no id, so an empty list is returned instead of running a query.
        if (depositAsset.getId() == null) {
            return Lists.newArrayList();
        }
        List<AccountBlockage> accountBlockagesList = runJPQLQuery(
                "SELECT ab FROM DepositAsset da JOIN da.accountBlockages ab where da.id = ?",
                AccountBlockage.class,
                new Object[]{depositAsset.getId()});
        return accountBlockagesList;
    }

    @Override
    public List<BasicLoan> getConnectedLoans(CollateralAsset asset) {
        // The fetch joins load each loan's main debtor and partner in the same query. DISTINCT
        // collapses a loan reached through several collaterals.
        return runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.loanCollateralLinks lcLink " +
                "JOIN lcLink.loan loan " +
                "LEFT JOIN FETCH loan.mainDebtor mainDebtor " +
                "LEFT JOIN FETCH mainDebtor.partner partner " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
    }

    public List<DCLoan> getDCConnectedLoans(DCCollateralAsset asset) {
        return runJPQLQuery("SELECT DISTINCT loan " +
                "FROM DCCollateralAsset ca " +
                "JOIN ca.dcLoan loan " +
                "LEFT JOIN FETCH loan.dcMainDebtor mainDebtor " +
                "LEFT JOIN FETCH mainDebtor.partner partner " +
                "LEFT JOIN FETCH mainDebtor.sjmPartner sjmPartner " +
                "WHERE ca.id = ?", DCLoan.class, asset.getId());
    }

    @Override
    public List<BasicLoan> getAllLoans(CollateralAsset asset) {
        List<BasicLoan> ret = runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.loanCollateralLinks lcLink " +
                "JOIN lcLink.loan loan " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
        // Each query is distinct only within itself. A loan reached both through a loan link and a
        // relation change item appears twice in the combined list.
        List<BasicLoan> ret2 = runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.relationChangeItems lcLink " +
                "JOIN lcLink.basicLoan loan " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
        ret.addAll(ret2);
        return ret;
    }

    /**
     * Only an exact, case-sensitive match against RX_RATINGS counts. A null or empty rating is
     * never RX.
     */
    private boolean isRxRating(FscsClientRating fscsClientRating) {
        String rating = fscsClientRating.getClientRating();
        return StringUtils.isNotEmpty(rating) && RX_RATINGS.contains(rating);
    }

    @Override
    public void determinateMinDefaultDate(CollateralAsset asset, Boolean eodMode) {
        // The result stays null unless at least one main debtor has both a default date and an RX
        // rating. The asset field is overwritten even when the result is null.
        Date minDefaultDate = null;

        List<PartnerLoanRole> mainDebtorsOfAsset = getMainDebtorsOfAsset(asset, eodMode);
        for (PartnerLoanRole partnerLoanRole : mainDebtorsOfAsset) {
            if (partnerLoanRole != null
                    && partnerLoanRole.getPartner() != null
                    && partnerLoanRole.getPartner().getFscsClientRating() != null
                    && partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate() != null
                    && isRxRating(partnerLoanRole.getPartner().getFscsClientRating())) {
                if (minDefaultDate == null || partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate().before(minDefaultDate)) {
                    minDefaultDate = partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate();
                }
            }
        }

        asset.setMinDefaultDate(minDefaultDate);
    }

    @Override
    public List<PartnerLoanRole> getMainDebtorsOfAsset(CollateralAsset collateralAsset, boolean eodMode) {
        // This is decided once for the whole asset, through the injected bean reference rather
        // than this, and it selects which loan and collateral states count in the loop.
        boolean hasActiveCollateral = collateralAssetManager.hasActiveCollateralToAsset(collateralAsset);
        List<PartnerLoanRole> partnerLoanRoles = Lists.newArrayList();

        for (Collateral collateral : collateralAsset.getCollaterals()) {
            // Each collateral is re-read by id in the current persistence context, so its loan
            // links can be loaded lazily here.
            collateral = find(Collateral.class, collateral.getId());

            // With no active collateral, EOD takes every linked loan regardless of state, and
            // non-EOD takes every loan except "Terminated". The same main debtor can be added more
            // than once and is not deduplicated.
            if (!hasActiveCollateral) {
                // - u collateralAsset nemá žádný kolateral s aktivním stavem
                // - mimo EOD zpracováváme všechny propojené Loan, kromě Terminated stavu
                if (eodMode) {
                    for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                        partnerLoanRoles.add(link.getLoan().getMainDebtor());
                    }
                } else {
                    for (BasicLoan basicLoan : collateralManager.findAllLoansForCollateral(collateral)) {
                        if (!"Terminated".equals(basicLoan.getState())) {
                            partnerLoanRoles.add(basicLoan.getMainDebtor());
                        }
                    }
                }
            } else {
                // When an active collateral exists, collaterals in any state other than
                // "activated" or "preactivated" contribute no debtors. Loan states are compared
                // case-sensitively ("active", "CREATED").
                if ("activated".equals(collateral.getState())) {
                    // - zpracováváme všechny kolaterály s aktivním stavem
                    // - zpracováváme aktivní Loan pro tyto kolaterály
                    if (eodMode) {
                        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                            BasicLoan loan = link.getLoan();
                            if ("active".equals(loan.getState())) {
                                partnerLoanRoles.add(loan.getMainDebtor());
                            }
                        }
                    } else {
                        partnerLoanRoles.addAll(collateralManager.getAllMainDebtorsToActiveLoan(collateral));
                    }

                } else if ("preactivated".equals(collateral.getState())) {
                    // - v EOD zpracováváme Loan ve stavu active nebo CREATED
                    if (eodMode) {
                        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                            BasicLoan loan = link.getLoan();
                            if ("active".equals(loan.getState())
                                    || "CREATED".equals(loan.getState())
                                    ) {
                                partnerLoanRoles.add(loan.getMainDebtor());
                            }
                        }
                    } else {
                        partnerLoanRoles.addAll(collateralManager.getAllMainDebtorsToActiveOrVirtualLoan(collateral));
                    }
                }
            }
        }
        return partnerLoanRoles;
    }

    @Override
    public void createEvaulationforCollateralActivation(Collateral collateralParam, MethodExecutionContext executionContext) {

        // The managed collateral is reloaded and only currentModeling is taken from the passed-in
        // instance.
        Collateral collateral = find(Collateral.class, collateralParam.getId());
        collateral.setCurrentModeling(collateralParam.getCurrentModeling());

        CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
        // The proxy is unwrapped so the FunctionalUnit, MovableAsset and SecurityAsset instanceof
        // checks below see the concrete subclass rather than the proxy type.
        if (asset instanceof HibernateProxy) {
            asset = (CollateralAsset) ((HibernateProxy) asset).getHibernateLazyInitializer().getImplementation();
        }

        Date systemDate = batchManager.getSysdateWithTime();

        if (!hasAssetValuationByStateAndType(asset, "Active", CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, Boolean.TRUE)) {
            CollateralSubtypeSettings settings = asset.getCollateralTypeSettings();
            // A null handler is mapped to "" because a switch on a null String throws
            // NullPointerException; "" falls through to default and does nothing.
            switch (settings.getRevaluationHandler() != null ? settings.getRevaluationHandler() : "") {
                case "3":

                    // ukládání baseValue do modelingBaseValue při aktivaci kolaterálu

                    if (asset instanceof FunctionalUnit || asset instanceof MovableAsset) {

                        // An existing nonzero modelingBaseValue is kept. Otherwise baseValue is
                        // copied in before it is zeroed, so this must stay ahead of setBaseValue.
                        // Example: base 1,000,000 with modeling null gives modeling 1,000,000 and
                        // base 0. compareTo treats 0.00 as zero, which equals would not.
                        if (asset.getModelingBaseValue() == null || asset.getModelingBaseValue().compareTo(BigDecimal.ZERO) == 0) {
                            asset.setModelingBaseValue(asset.getBaseValue());
                        }

                    }

                    asset.setBaseValue(BigDecimal.ZERO);

                    getCrudManager().save(asset, executionContext);
                    break;

                case "4":

                    Evaluation evaluation = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.N, systemDate,
                            executionContext);

                    evaluation.setBaseValue(BigDecimal.ZERO);
                    evaluation.setEvaluationCurrency(asset.getCurrency());
                    evaluation.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
                    evaluation.setHaircutValue(null);
                    evaluation.setEvaluationOrderedDate(null);
                    evaluation.setEvaluationNote(null);
                    evaluation.setState("Active");

                    // ukládání baseValue do modelingBaseValue při aktivaci kolaterálu
                    if (asset instanceof FunctionalUnit || asset instanceof MovableAsset) {
                        if (asset.getModelingBaseValue() == null || asset.getModelingBaseValue().compareTo(BigDecimal.ZERO) == 0) {
                            asset.setModelingBaseValue(asset.getBaseValue());
                        }
                    } else if (asset instanceof SecurityAsset) {

                        // Security asset items take the evaluation's finished date as their
                        // valuation date and are saved one by one.
                        for (final CollateralAssetItem item : asset.getAssetItems()) {
                            item.setValuationDate(evaluation.getEvaluationFinishedDate());
                            getCrudManager().save(item, executionContext);
                        }
                    }

                    asset.setBaseValue(BigDecimal.ZERO);

                    getCrudManager().save(asset, executionContext);

                    valuationManager.createEvaluationHistory(evaluation, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
                    break;

                case "5":
                    asset = baseValueCalculator.calculateBaseValueForActivation(asset);

                    Evaluation evaluationSystem = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.N,
                            systemDate, executionContext);
                    evaluationSystem.setEvaluationCurrency(asset.getCurrency());
                    evaluationSystem.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
                    evaluationSystem.setHaircutValue(null);
                    evaluationSystem.setEvaluationOrderedDate(null);
                    evaluationSystem.setEvaluationNote(null);
                    evaluationSystem.setState("Active");
                    // The evaluation's base value comes from the asset as recalculated by the line
                    // above, so that calculation must run first.
                    evaluationSystem.setBaseValue(asset.getBaseValue());

                    if (asset instanceof SecurityAsset) {

                        for (final CollateralAssetItem item : asset.getAssetItems()) {
                            item.setValuationDate(evaluationSystem.getEvaluationFinishedDate());
                            getCrudManager().save(item, executionContext);
                        }
                    }

                    // The asset is reassigned to the instance returned by the refresh. The haircut
                    // step after the switch works on that instance.
                    asset = collateralAssetBatchManager.refreshAssetWithSave(asset);

                    valuationManager.refreshAssetOnEvaluationInsert(evaluationSystem, executionContext);

                    valuationManager.createEvaluationHistory(evaluationSystem, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
                    break;

                default:
                    break;
            }
        }
        // This step runs regardless of the handler branch above, whenever no H-type valuation is
        // reported for the asset.
        if (!hasAssetValuationByStateAndType(asset, null, CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, Boolean.FALSE)) {
            // Haircut nesmí být větší než “Maximální Haircut” u Nastavení typu kolaterálu, pokud není nastaven příznak přepsání.
            BigDecimal givenHaircut = asset.getGivenHaircut();
            BigDecimal maxHaircut;
            maxHaircut = asset.getCollateralTypeSettings() == null ? null
                    : asset.getCollateralTypeSettings().getMaxHaircut();

            // The haircut is capped at the subtype maximum unless the override flag is TRUE, and
            // nothing happens if either value is null. Example: given 0.40 with max 0.30 becomes
            // 0.30. A value equal to the max is left unchanged.
            if (givenHaircut != null && maxHaircut != null && givenHaircut.compareTo(maxHaircut) > 0 && !Boolean.TRUE.equals(asset.getFlagOverrideMaxHaircut())) {
                asset.setGivenHaircut(maxHaircut);
            }

            Evaluation evaluationH = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, systemDate,
                    executionContext);
            evaluationH.setEvaluationNote("Haircut generation due to activation");
            valuationManager.updateAssetOnEvaluationInsert(evaluationH, false);
            valuationManager.createEvaluationHistory(evaluationH, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
        }
    }

}
