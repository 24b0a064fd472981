/*
 * Handles the U4 use case of a cadastre event: once the CalculateUseCase rule has set the use case
 * to U4, every change of the event is passed on together with the cadastre procedure of the
 * event's message. For a relationship change whose watchdog partner is matched, the bean rates the
 * matched system partners as debtors and as collateral providers and merges the per-partner
 * answers into YES, NO or MAYBE. For match quality ONE with a YES provider answer, it sums the
 * current limits of active loans behind that partner's accepted collaterals. The watchdog partner
 * is saved with these values and a U4 notification is sent for each relationship change; after all
 * changes the event is marked processed and saved.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.MigratedRealEstateOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchUtil;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanapi.watchdog.WatchdogU4ProcessManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.WebdpRule;

import java.math.BigDecimal;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean implementation
 */
@Stateless
public class WatchdogU4ProcessManagerBean extends CSBatchManagerBean implements WatchdogU4ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(WatchdogU4ProcessManagerBean.class);

    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private WatchdogNotificationManager watchdogNotificationManager;

    /**
     * The name() strings of these values are written to and compared against WatchdogPartner
     * fields, so renaming a constant changes the stored values.
     */
    private enum EnumYesNoMaybe {
        YES, NO, MAYBE
    }

    /**
     * Folds answers from several matched partners into one. The first answer is kept, any later
     * differing answer turns it into MAYBE, and MAYBE never changes back. Example: YES, YES gives
     * YES; YES, NO gives MAYBE; no answers at all give NO.
     */
    private class YesNoMaybeCalculator {
        private EnumYesNoMaybe enumYesNoMaybe;

        public void add(EnumYesNoMaybe enumYesNoMaybeToAdd) {
            if (enumYesNoMaybe == null) {
                enumYesNoMaybe = enumYesNoMaybeToAdd;
            } else if (enumYesNoMaybe != EnumYesNoMaybe.MAYBE && !enumYesNoMaybe.equals(enumYesNoMaybeToAdd)) {
                enumYesNoMaybe = EnumYesNoMaybe.MAYBE;
            }
        }

        /**
         * False only once MAYBE is reached, which lets the loops in processU4ColmanPartners stop
         * early because no further answer can change the result.
         */
        public boolean canResultChange() {
            return enumYesNoMaybe == null || !EnumYesNoMaybe.MAYBE.equals(enumYesNoMaybe);
        }

        public String getResult() {
            if (enumYesNoMaybe == null) {
                return EnumYesNoMaybe.NO.name();
            }
            return enumYesNoMaybe.name();
        }
    }

    /**
     * Keeps only links whose loan reports itself active; these are the loans counted into
     * exposure.
     */
    private Predicate<LoanCollateralLink> loanCollateralLinkWithActiveLoanPred = new Predicate<LoanCollateralLink>() {
        @Override
        public boolean apply(final LoanCollateralLink loanCollateralLink) {
            return loanCollateralLink.getLoan().isActive();
        }
    };

    /**
     * Tolerates a null unit and an empty collateral list, and returns true at the first collateral
     * that WatchdogBatchUtil accepts.
     */
    private boolean hasActiveOrApprovedCollateral(FunctionalUnit functionalUnit) {
        if (functionalUnit != null && CollectionUtils.isNotEmpty(functionalUnit.getCollaterals())) {
            for (Collateral collateral : functionalUnit.getCollaterals()) {
                if (WatchdogBatchUtil.isActiveOrApprovedCollateral(collateral)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * vyled agregovane (tj. akceptny i po), ktery ma v sobe kolateral VB -> Iscoll = ano. Proste ze existuje jeden kolateral k portfoliu.
     */
    private EnumYesNoMaybe processU4ColmanPartnerCollProviderCheck(final Partner colmanPartner) {
        // Pledger, migrated-owner and collateral-provider roles are inspected and other roles are
        // skipped. The first role with an accepted collateral gives YES, so NO means that no role
        // qualified.
        for (PartnerRole partnerRole : colmanPartner.getPartnerRoles()) {
            if (partnerRole instanceof RealEstatePledger) {
                if (hasActiveOrApprovedCollateral(((RealEstatePledger) partnerRole).getFunctionalUnit())) {
                    //has at least one collateral in progress
                    return EnumYesNoMaybe.YES;
                }
            } else if (partnerRole instanceof MigratedRealEstateOwner) {
                if (hasActiveOrApprovedCollateral(((MigratedRealEstateOwner) partnerRole).getSbPropertyCertificate().getFunctionalUnit())) {
                    //has at least one collateral in progress
                    return EnumYesNoMaybe.YES;
                }
            } else if (partnerRole instanceof CollateralProvider) {
                Collateral collateral = ((CollateralProvider) partnerRole).getCollateral();
                if (collateral != null && WatchdogBatchUtil.isActiveOrApprovedCollateral(collateral)) {
                    //has at least one collateral in progress
                    return EnumYesNoMaybe.YES;
                }
            }
        }
        return EnumYesNoMaybe.NO;
    }

    /**
     * vyled agregovane (tj. akceptny i po), ktery kreditnimu zaznamu v roli dluznika mocne(majitele) nebo sekundarniho(zavazani sluzby) dluznika muze byt unpaid
     */
    private EnumYesNoMaybe processU4ColmanPartnerDebtorCheck(final Partner colmanPartner) {
        // Only PartnerLoanRole instances are considered. A role whose main-debtor loan is missing
        // or terminated still falls through to its borrower loan, so either loan alone can give
        // YES.
        for (PartnerLoanRole partnerLoanRole : Iterables.filter(colmanPartner.getPartnerRoles(), PartnerLoanRole.class)) {
            if (partnerLoanRole.getLoanOfMainDebtor() != null && !partnerLoanRole.getLoanOfMainDebtor().isTerminated()) {
                //has at least one non-terminated loan as main debtor
                return EnumYesNoMaybe.YES;
            } else if (partnerLoanRole.getLoanOfBorrower() != null && !partnerLoanRole.getLoanOfBorrower().isTerminated()) {
                //has at least one non-terminated loan as borrower
                return EnumYesNoMaybe.YES;
            }
        }
        return EnumYesNoMaybe.NO;
    }

    /**
     * Treats null on either side as zero and never returns null. Example: null + 5 gives 5, and 3
     * + null gives 3.
     */
    private BigDecimal safeAddToNumber(BigDecimal value, final BigDecimal valueToAdd) {
        logger.debug("value: " + value + " valueToAdd: " + valueToAdd);
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        return value.add(valueToAdd == null ? BigDecimal.ZERO : valueToAdd);
    }

    private BigDecimal calcExposureOfActiveLoans(final Collateral collateral) {
        // Starts as null, so the result stays null when the collateral has no links or none with
        // an active loan. Otherwise it is the sum of current limits, with null limits counting as
        // zero.
        BigDecimal exposure = null;

        if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks())) {
            for (LoanCollateralLink loanCollateralLink : Iterables.filter(collateral.getLoanCollateralLinks(), loanCollateralLinkWithActiveLoanPred)) {
                logger.debug("Add exposure value to loan with id " + loanCollateralLink.getLoan().getId());
                exposure = safeAddToNumber(exposure, loanCollateralLink.getLoan().getCurrentLimit());
            }
        } else {
            logger.debug("No loans found for collateral with id " + collateral.getId());
        }

        return exposure;
    }

    private BigDecimal calcExposureOfActiveLoans(final FunctionalUnit functionalUnit) {
        // Null when the unit has no collaterals. With at least one collateral the result is
        // non-null, because safeAddToNumber turns a collateral's null into zero. Example:
        // collaterals giving 100 and null sum to 100.
        BigDecimal exposure = null;
        if (CollectionUtils.isNotEmpty(functionalUnit.getCollaterals())) {
            for (Collateral collateral : functionalUnit.getCollaterals()) {
                logger.debug("Add exposure value to collateral with id " + collateral.getId());
                exposure = safeAddToNumber(exposure, calcExposureOfActiveLoans(collateral));
            }
        } else {
            logger.debug("No collaterals found for functional unit with id " + functionalUnit.getId());
        }
        return exposure;
    }

    /**
     * vyled agregovane (tj. akceptny i po), ktery ma v sobe kolaterale v roli VB a soucet expozic na vsech drzenych kolaterale VB = ExposureOfProvider
     */
    private BigDecimal processU4CalcExposureOfProvider(final Partner colmanPartner) {
        // Follows the same role handling as processU4ColmanPartnerCollProviderCheck but does not
        // stop at the first hit: every qualifying role adds its exposure, and the result is null
        // when no role qualifies.
        BigDecimal exposure = null;
        for (PartnerRole partnerRole : colmanPartner.getPartnerRoles()) {
            if (partnerRole instanceof RealEstatePledger) {
                FunctionalUnit functionalUnit = ((RealEstatePledger) partnerRole).getFunctionalUnit();
                if (hasActiveOrApprovedCollateral(functionalUnit)) {
                    exposure = safeAddToNumber(exposure, calcExposureOfActiveLoans(functionalUnit));
                }
            } else if (partnerRole instanceof MigratedRealEstateOwner) {
                FunctionalUnit functionalUnit = ((MigratedRealEstateOwner) partnerRole).getSbPropertyCertificate().getFunctionalUnit();
                if (hasActiveOrApprovedCollateral(functionalUnit)) {
                    exposure = safeAddToNumber(exposure, calcExposureOfActiveLoans(functionalUnit));
                }
            } else if (partnerRole instanceof CollateralProvider) {
                Collateral collateral = ((CollateralProvider) partnerRole).getCollateral();
                if (collateral != null && WatchdogBatchUtil.isActiveOrApprovedCollateral(collateral)) {
                    exposure = safeAddToNumber(exposure, calcExposureOfActiveLoans(collateral));
                }
            }
        }
        return exposure;
    }

    private void processU4ColmanPartners(final WatchdogPartner watchdogPartner, final List<Partner> colmanPartners) {
        // Both passes run over the same list, and each stops as soon as its calculator reaches
        // MAYBE. An empty list never feeds the calculator, so it yields NO.
        YesNoMaybeCalculator csDebtorCalculator = new YesNoMaybeCalculator();
        for (Partner colmanPartner : colmanPartners) {
            if (!csDebtorCalculator.canResultChange()) {
                break;
            }
            csDebtorCalculator.add(processU4ColmanPartnerDebtorCheck(colmanPartner));
        }
        watchdogPartner.setIsCSDebtor(csDebtorCalculator.getResult());

        YesNoMaybeCalculator csCollProviderCalculator = new YesNoMaybeCalculator();
        for (Partner colmanPartner : colmanPartners) {
            if (!csCollProviderCalculator.canResultChange()) {
                break;
            }
            csCollProviderCalculator.add(processU4ColmanPartnerCollProviderCheck(colmanPartner));
        }
        watchdogPartner.setIsCSCollProvider(csCollProviderCalculator.getResult());

        // Reads the provider flag set just above; for any other quality or answer, the stored
        // ExposureOfProvider is left unchanged.
        if (WatchdogBatchManager.EnumMatchQuality.ONE.name().equals(watchdogPartner.getMatchQuality())
                && EnumYesNoMaybe.YES.name().equals(watchdogPartner.getIsCSCollProvider())) {
            logger.debug("Calculated exposure of WatchdogPartner with id " + watchdogPartner.getId());
            if (CollectionUtils.isEmpty(watchdogPartner.getMatches())) {
                // The exception is not caught here or in processU4CadastreEvent, so the event is
                // left unmarked.
                throw new IllegalArgumentException("WatchdogPartner with id " + watchdogPartner.getId() + " with match quality ONE has no Colman partner.");
            }
            // With quality ONE, only the first match's partner is used for the exposure.
            Partner colmanPartner = watchdogPartner.getMatches().iterator().next().getPartner();
            BigDecimal exposure = processU4CalcExposureOfProvider(colmanPartner);
            logger.debug("Calculated exposure of WatchdogPartner with id " + watchdogPartner.getId() + " : " + exposure);
            watchdogPartner.setExposureOfProvider(exposure);
        }

        // Saved on every call, including when the exposure branch is skipped.
        save(watchdogPartner, getMethodExecutionContext());
    }

    /**
     * Process u4 cadastre change
     */
    private void processU4CadastreChange(final CadastreChange cadastreChange, final CadastreProcedure cadastreProcedure,
                                         final String cadastreChangeType, final String cadastreEventType) {
        // Changes of any other type are ignored completely, with no notification.
        if (cadastreChange instanceof PartnerOtherLegalRelationship) {
            PartnerOtherLegalRelationship partnerJPV = (PartnerOtherLegalRelationship) cadastreChange;
            WatchdogPartner watchdogPartner = partnerJPV.getWatchdogPartner();
            //if the WatchdogPartner has no match we can not check any CS side (because CS side has no Partner object associated)
            if (!StringUtils.equals(watchdogPartner.getMatchQuality(), WatchdogBatchManager.EnumMatchQuality.NONE.name())) {
                List<Partner> colmanPartners = Lists.newArrayList();
                for (WatchdogPartnerMatch watchdogPartnerMatch : watchdogPartner.getMatches()) {
                    colmanPartners.add(watchdogPartnerMatch.getPartner());
                }
                //1st step: calc IsCSDebtor, IsCSCollProvider, ExposureOfProvider

                processU4ColmanPartners(watchdogPartner, colmanPartners);
            }
            //2nd step: send notification about IsCSDebtor, IsCSCollProvider, ExposureOfProvider
            watchdogNotificationManager.sendU4Notification(partnerJPV, cadastreProcedure, cadastreChangeType, cadastreEventType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode processU4CadastreEvent(final Long cadastreEventId, final MethodExecutionContext executionContext) throws Exception {
        // The use case is read only after the CalculateUseCase rule has run on the loaded event,
        // so the rule must set it.
        CadastreEvent cadastreEvent = this.crudManager.find(CadastreEvent.class, cadastreEventId);
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        this.ruleExecutor.fireRule("CalculateUseCase", cadastreEvent, ruleFiringContext);
        String useCase = cadastreEvent.getUseCase();
        if ("U4".equals(useCase)) {
            // Unlike the U3 flow, there is no change-type filter and no procedure check: every
            // change is passed on with the procedure exactly as fetched.
            CadastreProcedure cadastreProcedure = (CadastreProcedure) this.crudManager.runJPQLQueryWithSingleResult("select message.cadastreProcedure from WatchdogMessage message where message.id=? ", new Object[]{cadastreEvent.getMessage().getId()});
            for (CadastreChange cadastreChange : cadastreEvent.getChanges()) {
                processU4CadastreChange(cadastreChange, cadastreProcedure, cadastreChange.getChangeType(), cadastreEvent.getEventType());
            }
            // Marking and saving happen only after all changes; an exception thrown by any change
            // leaves the event unmarked and unsaved.
            cadastreEvent.setState("eventProcessed");
            addProcessingFlag("EVENT_PROCESSED", cadastreEvent);
            save(cadastreEvent, getMethodExecutionContext());
        } else if (logger.isInfoEnabled()) {
            logger.info("U4 " + cadastreEvent + " processing is disabled by CalculateUseCase bussines rule.");
        }
        // SUCCESS covers both the processed and the skipped case; a non-U4 event is not saved.
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

}
