/*
 * Static functions, marked as the rule function container "cms", that rules and entity screens
 * call on collateral-management entities, mostly by delegating to EJB managers looked up through
 * EJBHelper. The largest path is refreshLoan, which recomputes a loan in place: determineRiskValue
 * calls getRiskValue, which derives helper x-attributes on the loan, fires the risk value rule and
 * sums the amounts its captions name. Then the debtor and priority rules fire and their results
 * are copied back. For multi-purpose lines the children's risk values are set before the parent's,
 * because the parent's balance sums them. The validators collect errors in a ValidationResult,
 * keep those of the validated entity type, translate field names and throw one
 * ValidationException. The filter helpers read a filter component's field map without changing it.
 */
package cz.talberia.colmanejb.rule;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.CSFilterComponentIntf;
import cz.talberia.colman.model.CSFilterExtendedString;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.CollateralFinancialGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralLifeInsurance;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.ChildLoansProvider;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.attribute.AttributeManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.modeling.update.ModelingChildLoansProvider;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.rule.BusinessEntityWrapper;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.persistence.FlushModeType;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Hosting object for rule functions
 *
 */
@RuleFunctionContainer("cms")
public class CSCollateralRuleContainer {

    private static final Logger logger = LoggerFactory.getLogger(CSCollateralRuleContainer.class);

    /**
     * Name of the rule fired by getRiskValue on a loan; the rule returns a ';'-separated list of
     * captions that getRiskValue turns into a sum of amounts.
     */
    public static final String CALCULATE_RISK_VALUE_RULE = "calculateRiskValue";
    /**
     * Rule fired by refreshLoan on the main debtor Partner; only the pd, lgdc and lgduc of the
     * Partner it returns are copied onto the loan.
     */
    public static final String CALCULATE_LOAN_PRIORITY_ATTRS_RULE = "calculateLoanPriorityAttrs";
    /**
     * Rule fired by refreshLoan on the loan; only the allocation priority of the loan it returns
     * is copied back.
     */
    public static final String ALLOCATION_PRIORITY_RULE = "allocationPriority";

    /**
     * Looks up stored links with the same loan whose collateral points to the same collateral
     * asset as the given link, so a different collateral on that asset also counts, and a stored
     * link matches its own row. Returns true when the query yields at least one row.
     */
    public static boolean existsLoanCollateralLink(LoanCollateralLink link) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

        // The join fetch loads each link's collateral together with it; the positional parameters
        // are the loan first and the asset second.
        List<LoanCollateralLink> loanCollateralLinks = 
                crudManager.runJPQLQuery("select lcl from LoanCollateralLink lcl join fetch lcl.collateral c where lcl.loan = ? and c.collateralAsset = ?", 
                        LoanCollateralLink.class, new Object[] { link.getLoan(), link.getCollateral().getCollateralAsset() });
        
        // A null result and an empty list both mean no match.
        if (loanCollateralLinks == null || loanCollateralLinks.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Runs with no modeling entity and not in end-of-day mode, so the description is recalculated
     * and a stored loan's main debtor is read from the database.
     */
    public static void refreshLoan(BasicLoan basicLoan) {
        refreshLoan(basicLoan, (ModelingEntity) null, false);
    }

    /**
     * Loads the modeling entity eagerly by id and refreshes in normal mode, so the loan's amounts
     * are then overridden as for any modeled loan.
     */
    public static void refreshLoan(BasicLoan basicLoan, Long modelingEntityId) {
        ModelingEntity modelingEntity = EJBHelper.getInstance().getEjb(ModelingManager.class).findEagerlyModelingEntityById(modelingEntityId);
        refreshLoan(basicLoan, modelingEntity, false);
    }

    /**
     * Recomputes a loan's derived values in place, in this order: description, overridden amounts
     * for modeled or virtual loans, risk value, BCCY balances, main debtor risk attributes,
     * allocation priority, approval state and authorization XML. Later steps read values set by
     * earlier ones: the risk value needs the amounts, and the BCCY risk value needs the risk
     * value. eodMode skips the description and takes the main debtor from the loan in memory
     * instead of querying for it.
     */
    public static void refreshLoan(BasicLoan basicLoan, ModelingEntity modelingEntity, boolean eodMode) {

        // Description
        if (!eodMode) {
            // Skipped in end-of-day mode only.
            calculateDescription(basicLoan);
        }

        if (modelingEntity != null || basicLoan.isVirtual()) {
            // For modeled or virtual loans the amounts are set manually: zero for Multi-Purpose Lines, the current limit otherwise
            if (basicLoan.isMultiPurposeLine()) {
                // With all four amounts at zero, getRiskValue's limitX for this MPL is just its
                // current limit, since limitX = BS outstanding + current limit.
                basicLoan.setPrinciple(BigDecimal.ZERO);
                basicLoan.setPrincipleAndInterest(BigDecimal.ZERO);
                basicLoan.setBsOutstanding(BigDecimal.ZERO);
                basicLoan.setBsOutstandingPlusOffBall(BigDecimal.ZERO);
            } else {
                // A current limit of 500 gives a principle, principle plus interest and both
                // outstanding amounts of 500 each.
                basicLoan.setPrinciple(basicLoan.getCurrentLimit());
                basicLoan.setPrincipleAndInterest(basicLoan.getCurrentLimit());
                basicLoan.setBsOutstanding(basicLoan.getCurrentLimit());
                basicLoan.setBsOutstandingPlusOffBall(basicLoan.getCurrentLimit());
            }
        }

        // The currency check follows the amount override but comes before any exchange or
        // rounding, all of which need the loan currency; a missing currency aborts the refresh
        // with BaseException.
        if (basicLoan.getCurrency() == null) {
            throw new BaseException("BasicLoan has no currency!");
        }

        // Risk value
        determineRiskValue(basicLoan, modelingEntity);

        // Balances in basicLoan currency
        basicLoan.setCurrentLimitBCCY(RateHelper.getInstance().exchange(basicLoan.getCurrentLimit(), basicLoan.getCurrency()));
        // determineRiskValue already set this from the unrounded risk value; it is recomputed here
        // from the rounded value, overwriting it.
        basicLoan.setRiskValueBCCY(RateHelper.getInstance().exchange(basicLoan.getRiskValue(), basicLoan.getCurrency()));
        basicLoan.setPrincipleBCCY(RateHelper.getInstance().exchange(basicLoan.getPrinciple(), basicLoan.getCurrency()));
        basicLoan.setPrincipleAndInterestBCCY(RateHelper.getInstance().exchange(basicLoan.getPrincipleAndInterest(), basicLoan.getCurrency()));
        basicLoan.setBsOutstandingBCCY(RateHelper.getInstance().exchange(basicLoan.getBsOutstanding(), basicLoan.getCurrency()));
        basicLoan.setBsOutstandingPlusOffBallBCCY(RateHelper.getInstance().exchange(basicLoan.getBsOutstandingPlusOffBall(), basicLoan.getCurrency()));

        // One firing context is shared by both rules fired below.
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);

        // Main debtor PD, LGDc, LGDuc
        Partner mainDebtor = null;
        // In end-of-day mode the main debtor comes only from the in-memory role, without a query.
        if (eodMode) {
            if (basicLoan.getMainDebtor() != null) {
                mainDebtor = basicLoan.getMainDebtor().getPartner();
            }
        } else {
            // A loan without an id is not stored, so the lookup by loan has nothing to find; the
            // in-memory role is used instead.
            if (basicLoan.getId() == null) {
                if (basicLoan.getMainDebtor() != null) {
                    mainDebtor = basicLoan.getMainDebtor().getPartner();
                }
            } else {

                CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                // The flush mode is COMMIT only around the lookup, so JPA does not flush the
                // loan's pending in-memory changes before running the query; the mode it had
                // before is restored afterwards.
                FlushModeType originalFlushMode = crudManager.getEntityManager().getFlushMode();
                crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
                mainDebtor = EJBHelper.getInstance().getEjb(BasicLoanManager.class).getMainDebtorByLoan(basicLoan);
                crudManager.getEntityManager().setFlushMode(originalFlushMode);


            }
        }

        // With no debtor found, an empty Partner bound to the Partner business entity descriptor
        // stands in, so the priority rule still has an entity of that descriptor to run on.
        if (mainDebtor == null) {
            mainDebtor = new Partner();

            BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(Partner.class);
            mainDebtor.setBusinessEntityDescriptorId(businessEntityDescriptor.getId());
        }

        // The debtor passes through CollateralAssetBatchHelper.getImplementation before the rule
        // fires, as the loan does below.
        mainDebtor = CollateralAssetBatchHelper.getImplementation(mainDebtor);

        // The rule returns a Partner; only its pd, lgdc and lgduc are read, into mainDebtorPd,
        // lgdC and lgdUc.
        mainDebtor = ruleExecutor.fireRule(CALCULATE_LOAN_PRIORITY_ATTRS_RULE, mainDebtor, ruleFiringContext);
        basicLoan.setMainDebtorPd(mainDebtor.getPd());
        basicLoan.setLgdC(mainDebtor.getLgdc());
        basicLoan.setLgdUc(mainDebtor.getLgduc());

        // allocation priority
        BasicLoan rulebasicLoan = ruleExecutor.fireRule(ALLOCATION_PRIORITY_RULE, CollateralAssetBatchHelper.getImplementation(basicLoan), ruleFiringContext);
        // The rule result is a separate instance; only its allocation priority reaches the
        // refreshed loan.
        basicLoan.setAllocationPriority(rulebasicLoan.getAllocationPriority());
        // If multi-purpose loan - allocationPriority is TRUE if any of the children has allocationPriority = TRUE.
        // Do this only for basicLoan in database
        if (basicLoan.isMultiPurposeLine() && basicLoan.getId() != null) {
            // Children come from the change item when modeling, otherwise from the stored parent.
            // The stored set includes terminated children, unlike the set used in
            // determineRiskValue.
            ChildLoansProvider childLoansProvider = null;

            if (modelingEntity != null) {
                childLoansProvider = new ModelingChildLoansProvider(EJBHelper.getInstance().getEjb(ChangeItemManager.class), modelingEntity);
            } else {
                childLoansProvider = new ChildLoansProvider() {
                    @Override
                    public Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan) {
                        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                        // Reloading by id makes getLoans read the persisted children rather than
                        // the collection on the instance passed in.
                        parentLoan = crudManager.find(BasicLoan.class, parentLoan.getId());
                        return parentLoan.getLoans();
                    }
                };
            }

            // The first child with a TRUE priority sets the parent to TRUE and ends the loop; a
            // null priority counts as not true. When no child is TRUE the rule's value stays, so
            // this step never sets FALSE.
            for (BasicLoan mplChildLoan : childLoansProvider.getChildLoans(basicLoan)) {
                if (BooleanUtils.isTrue(mplChildLoan.getAllocationPriority())) {
                    basicLoan.setAllocationPriority(Boolean.TRUE);
                    break;
                }
            }
        }

        // Approval state
        if (basicLoan.getId() != null) {
            // Only stored loans get an approval state; an unsaved loan keeps whatever value it
            // had.
            basicLoan.setApprovalState(EJBHelper.getInstance().getEjb(BasicLoanManager.class).calculateApprovalState(basicLoan));
        }

        // Authorization
        EJBHelper.getInstance().getEjb(AttributeManager.class).calculateAuthorizationXml(basicLoan, false);
    }

    /**
     * Delegates to CollateralManager.refreshCollateral with false and null arguments and returns
     * its result, which callers should use in place of the argument.
     */
    public static Collateral refreshCollateral(Collateral collateral) {
        return EJBHelper.getInstance().getEjb(CollateralManager.class).refreshCollateral(collateral, false, null);
    }

    /**
     * The asset is resolved through getImplementation before the batch manager computes its
     * initial values with a false flag.
     */
    public static void calculateAssetInitialValues(Collateral collateral) {
        CollateralAsset asset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
        EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class).calculateInitialValues(asset, false);
    }

    /**
     * Delegates eligibility to CollateralManager with a false flag; the collateral is changed in
     * place, nothing is returned.
     */
    public static void eligibilityCalculation(Collateral collateral) {
        EJBHelper.getInstance().getEjb(CollateralManager.class).calculateEligibility(collateral, false);
    }

    /**
     * Riskvalue calculation
     * 
     * Recalculates the risk value of each selected basicLoan
     * 
     * @param basicLoan the basicLoan
     * @param modelingEntity the change item containing the changes, in which the values should be taken from
     */
    public static void determineRiskValue(BasicLoan basicLoan, ModelingEntity modelingEntity) {
        // The system date from CSBatchManager, not the machine clock, decides whether drawdown has
        // ended for every loan handled here.
        Date today = EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate();

        if (basicLoan.isMultiPurposeLine()) { // The risk value of underlying individual loans are to be recalculated only for MPLs.
            ChildLoansProvider childLoansProvider = null;

            // In modeling mode the children come from the change item. Otherwise this provider
            // gives only the non-terminated stored children, and none for an unsaved MPL.
            if (modelingEntity != null) {
                childLoansProvider = new ModelingChildLoansProvider(EJBHelper.getInstance().getEjb(ChangeItemManager.class), modelingEntity);
            } else {
                childLoansProvider = new ChildLoansProvider() {
                    @Override
                    public Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan) {
                        Set<BasicLoan> notTerminatedLoans = new HashSet<BasicLoan>();
                        if (parentLoan.getId() != null) { // loan is not virtual loan
                            CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                            // Reloading by id makes getLoans read the persisted children of the
                            // MPL.
                            parentLoan = crudManager.find(BasicLoan.class, parentLoan.getId());
                            for (BasicLoan loan : parentLoan.getLoans()) {
                                if (!loan.isTerminated()) {
                                    notTerminatedLoans.add(loan);
                                }
                            }
                        }
                        return notTerminatedLoans;
                    }
                };
            }

            // Updating the risk value of each loan under the MPL.
            for (BasicLoan loan : childLoansProvider.getChildLoans(basicLoan)) {
                // Taking the max with ZERO floors a negative rule sum at zero.
                loan.setRiskValue(NullSafeBigDecimalMethod.max(new BigDecimal[] { getRiskValue(loan, today), BigDecimal.ZERO }));
                // The BCCY value is taken from the unrounded risk value; the next line then rounds
                // the risk value in the child's own currency.
                loan.setRiskValueBCCY(RateHelper.getInstance().exchange(loan.getRiskValue(), loan.getCurrency()));
                loan.setRiskValue(RateHelper.getInstance().round(loan.getCurrency(), loan.getRiskValue()));
            }
        }
        // Recalculating MPL's (or LOAN's) risk coverage value after calculating the risk values of underlying loans.
        basicLoan.setRiskValue(NullSafeBigDecimalMethod.max(new BigDecimal[] { getRiskValue(basicLoan, today), BigDecimal.ZERO }));
        // Same floor, exchange and rounding as for the children. This runs after the child loop
        // because getRiskValue sums the children's risk values into the MPL's bsOutstandingx.
        basicLoan.setRiskValueBCCY(RateHelper.getInstance().exchange(basicLoan.getRiskValue(), basicLoan.getCurrency()));
        basicLoan.setRiskValue(RateHelper.getInstance().round(basicLoan.getCurrency(), basicLoan.getRiskValue()));
    }

    /**
     * Writes the helper attributes the risk rule reads onto the loan: drawdownEndx, currentLimitx,
     * bsOutstandingx and the two limit comparison flags. It then fires the rule and adds up the
     * amounts its captions name. A null loan yields zero without firing anything.
     */
    private static BigDecimal getRiskValue(BasicLoan basicLoan, Date today) {

        if (null == basicLoan) {
            return BigDecimal.ZERO;
        }

        // Calculating if Drawdown end has been reached for the given loan.
        // DrawingEnd has to for the simple loan, expiryDate for the MPL.
        // For loans without drawdown this attribute is neglected.
        if (basicLoan instanceof Loan) {
            Loan mainEntity = (Loan) basicLoan;
            // Drawdown counts as ended when the end date is on or before today: a drawingEnd equal
            // to today gives TRUE, tomorrow gives FALSE, and a missing date gives FALSE.
            if (mainEntity.getDrawingEnd() != null && !mainEntity.getDrawingEnd().after(today)) {
                mainEntity.setDrawdownEndx(Boolean.TRUE);
            } else {
                mainEntity.setDrawdownEndx(Boolean.FALSE);
            }
        } else {
            // Types that are neither Loan nor MPL keep their drawdownEndx untouched.
            if (basicLoan.isMultiPurposeLine()) {
                MultiPurposeLine mainEntity = (MultiPurposeLine) basicLoan;
                if (mainEntity.getExpiryDate() != null && !mainEntity.getExpiryDate().after(today)) {
                    mainEntity.setDrawdownEndx(Boolean.TRUE);
                } else {
                    mainEntity.setDrawdownEndx(Boolean.FALSE);
                }
            }
        }

        // Limit derivation.
        // For MPLs limitX = BS outstanding + current limit, for other loans limitX = current limit.
        if (basicLoan.isMultiPurposeLine()) {
            // Example: an MPL with BS outstanding 30 and current limit 70 gets limitX 100; null
            // amounts count as zero.
            basicLoan.setCurrentLimitx(nnBigDecimal(basicLoan.getBsOutstanding()).add(nnBigDecimal(basicLoan.getCurrentLimit())));
        } else {
            basicLoan.setCurrentLimitx(nnBigDecimal(basicLoan.getCurrentLimit()));
        }

        // Balance sheet outstanding derivation
        // Recalculate the effective balance sheet outstanding.
        if (basicLoan.isMultiPurposeLine()) {
            basicLoan.setBsOutstandingx(BigDecimal.ZERO);
            // Sum up the risk values of the not terminated child loans in the MPL's currency
            Iterable<BasicLoan> childLoans = null;

            // A stored MPL's children are reloaded from the database; an unsaved one uses its
            // in-memory children.
            if (basicLoan.getId() != null) {
                CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                BasicLoan loan = crudManager.find(BasicLoan.class, basicLoan.getId());
                childLoans = loan.getLoans();
            } else {
                childLoans = basicLoan.getLoans();
            }

            for (BasicLoan loan : childLoans) {
                if (loan.isTerminated()) {
                    continue;
                }
                // Each child's risk value is converted from the child's currency into the MPL's
                // before it is added; these are the values determineRiskValue set just before.
                BigDecimal loanRiskValueInMPLCurrency = RateHelper.getInstance().exchange(loan.getCurrency(), basicLoan.getCurrency(), loan.getRiskValue());

                basicLoan.setBsOutstandingx(nnBigDecimal(basicLoan.getBsOutstandingx()).add(nnBigDecimal(loanRiskValueInMPLCurrency)));

            }
            // Adding BS Outstanding of the MPL if drawdown end has been reached.
            if (((MultiPurposeLine) basicLoan).getDrawdownEndx().equals(Boolean.TRUE)) {
                // Example: children with risk values 40 and 20 in the MPL currency, plus an ended
                // drawdown with BS outstanding 10, give bsOutstandingx 70; if drawdown has not
                // ended it stays 60. The drawdownEndx set above for every MPL keeps this equals
                // call away from null.
                basicLoan.setBsOutstandingx(nnBigDecimal(basicLoan.getBsOutstandingx()).add(nnBigDecimal(basicLoan.getBsOutstanding())));
            }
        } else {
            // For a plain loan bsOutstandingx is its BS outstanding, with null as zero.
            basicLoan.setBsOutstandingx(nnBigDecimal(basicLoan.getBsOutstanding()));
        }

        // Derive Limit Higher or equal to BS outstanding with given currency
        if (nnBigDecimal(basicLoan.getBsOutstandingx()).compareTo(nnBigDecimal(basicLoan.getCurrentLimitx())) != 1) {
            // BigDecimal.compareTo returns -1, 0 or 1, so "!= 1" means bsOutstandingx is at most
            // currentLimitx. 70 against 100 and 100 against 100 give TRUE, 120 against 100 gives
            // FALSE. Scale is ignored in the comparison.
            basicLoan.setLimitHigherOrEqualToBSx(Boolean.TRUE);
        } else {
            basicLoan.setLimitHigherOrEqualToBSx(Boolean.FALSE);
        }

        // Derive Limit Higher or equal to BS plus off balance outstanding.
        if (nnBigDecimal(basicLoan.getBsOutstandingPlusOffBall()).compareTo(nnBigDecimal(basicLoan.getCurrentLimitx())) != 1) {
            // Compares the raw BS plus off-balance outstanding, not an x-variant, with the same
            // derived limitX.
            basicLoan.setLimitHigherOrEqualToBSPOx(Boolean.TRUE);
        } else {
            basicLoan.setLimitHigherOrEqualToBSPOx(Boolean.FALSE);
        }

        // Calculating the risk value of the loan by firing the dedicated rule set.
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        // The rule fires only after every x-attribute above is set, since it reads them from the
        // loan.
        String riskValues = EJBHelper.getInstance().getEjb(RuleExecutor.class).fireRule(CALCULATE_RISK_VALUE_RULE, basicLoan,
                                                                                                         ruleFiringContext);
        /*
         *  Return value is a ';' separated String of risk value captions, each one of 0, Limit, BS or BSPOBS.
         */
        BigDecimal result = BigDecimal.ZERO;
        // Example: "Limit;BS" with limitX 100 and bsOutstandingx 70 yields 170. "0" adds nothing,
        // and any caption other than the four known ones is skipped, so "limit" in lower case adds
        // nothing.
        for (String riskValue : riskValues.split(";")) {
            if ("0".equals(riskValue)) {
                result = result.add(BigDecimal.ZERO);
            } else if ("Limit".equals(riskValue)) {
                result = result.add(nnBigDecimal(basicLoan.getCurrentLimitx()));
            } else if ("BS".equals(riskValue)) {
                result = result.add(nnBigDecimal(basicLoan.getBsOutstandingx()));
            } else if ("BSPOBS".equals(riskValue)) {
                result = result.add(nnBigDecimal(basicLoan.getBsOutstandingPlusOffBall()));
            }
        }
        return result;
    }

    /**
     * Null becomes zero for the sums and comparisons above; a non-null value is returned as is.
     */
    private static BigDecimal nnBigDecimal(BigDecimal bd) {
        if (bd == null) {
            return BigDecimal.ZERO;
        }
        return bd;
    }

    /**
     * Returns the instance the batch manager gives back, which may differ from the argument, so
     * callers should use the return value.
     */
    public static CollateralAsset refreshAsset(CollateralAsset asset) {
        asset = EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class).refreshAsset(asset, false);
        return asset;
    }

    /**
     * Overload for a collateral: the batch manager's refresh result replaces the argument and is
     * returned.
     */
    public static Collateral refreshAsset(Collateral collateral) {
        collateral = EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class).refreshAsset(collateral);
        return collateral;
    }

    /**
     * Sets value = price × item number, rounded to two places half-up. Price 12.345 and 3 items
     * give 37.035, stored as 37.04. A null item, price or item number leaves the value untouched.
     * The method returns null in every case.
     */
    public static String calculateSecurityAssetItemValues(SecurityAssetItem securityAssetItem) {
        if (securityAssetItem != null && securityAssetItem.getPrice() != null && securityAssetItem.getItemNumber() != null) {
            securityAssetItem.setValue(securityAssetItem.getPrice().multiply(securityAssetItem.getItemNumber()).setScale(2, RoundingMode.HALF_UP));
        }

        return null;
    }

    public static void calculatePartnerDescription(Partner partner) {
        EJBHelper.getInstance().getEjb(PartnerManager.class).calculatePartnerDescription(partner);
    }

    /**
     * Passes the current thread's method execution context to the partner manager and returns the
     * partner it gives back.
     */
    public static Partner loadClientData(Partner partner) {
        return EJBHelper.getInstance().getEjb(PartnerManager.class).loadClientData(partner, MethodExecutionContextTreadLocal.get());
    }

    /**
     * Each calculateDescription overload hands its entity to DescriptionManager; a Java caller
     * gets the overload chosen by the argument's static type.
     */
    public static void calculateDescription(Collateral collateral) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(collateral);
    }

    public static void calculateDescription(BasicLoan loan) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(loan);
    }

    public static void calculateDescription(CollateralAsset asset) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(asset);
    }

    public static void calculateDescription(CollateralAssetItem assetItem) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(assetItem);
    }

    public static void calculateDescription(Insurance insurance) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(insurance);

    }

    public static void calculateDescription(PropertyCertificate propertyCertificate) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(propertyCertificate);
    }

    public static void calculateDescription(PartnerRole partnerRole) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(partnerRole);
    }

    public static void calculateDescription(RealEstate realEstate) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(realEstate);
    }

    public static void calculateDescription(RealEstateShare realEstateShare) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(realEstateShare);
    }

    public static void calculateDescription(CadastreRealEstateShareOwner owner) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(owner);
    }

    public static void calculateDescription(ReceivableBankAccount receivableBankAccount) {
        EJBHelper.getInstance().getEjb(DescriptionManager.class).calculateDescription(receivableBankAccount);
    }

    /**
     * Generic pass-through to CollateralAssetBatchHelper.getImplementation that keeps the
     * argument's type for the caller.
     */
    public static <E> E getImplementation(E object) {
        return CollateralAssetBatchHelper.getImplementation(object);
    }

    /**
     * Looks the assets up by the insurance's id, so the insurance must be non-null.
     */
    public static List<CollateralAsset> getInsuranceAssets(Insurance insurance) {
        return EJBHelper.getInstance().getEjb(InsuranceManager.class).getInsuranceAssets(insurance.getId());
    }

    /**
     * Returns the batch manager's Boolean result unchanged.
     */
    public static Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem) {
        return EJBHelper.getInstance().getEjb(CollateralAssetBatchManager.class).calculateMovableAssetItemDepreciation(assetItem);

    }

    /**
     * Returns, rather than throws, the ValidationException the functional unit manager gives back;
     * the current thread's execution context is passed along.
     */
    public static ValidationException functionalUnitDuplicityValidation(FunctionalUnit functionalUnit) {
        return EJBHelper.getInstance().getEjb(FunctionalUnitManager.class).functionalUnitDuplicityValidation(functionalUnit,
                MethodExecutionContextTreadLocal.get());
    }

    /**
     * Checks if string is fraction and if the fraction is valid (0<fraction value<=1)
     */
    public static boolean isValidFraction(String fractionString) {
        boolean result = false;
        // split("/") drops trailing empty parts, so "1/" yields one part and fails the length
        // test, as does "1/2/3" with three parts.
        String[] fraction = fractionString.split("/");
        if (fraction.length == 2) {
            try {
                int numerator = Integer.parseInt(fraction[0]);
                int denominator = Integer.parseInt(fraction[1]);
                // A zero or negative denominator leaves the result false without dividing, so
                // "1/0" and "-1/-2" are both invalid.
                if (denominator > 0) {
                    double value = (double) numerator / (double) denominator;
                    // Example: "3/4" is 0.75 and valid, "1/1" is exactly 1 and valid, while "0/5"
                    // and "4/3" are not. Non-numeric parts end in the catch below with false.
                    result = value > 0 && value <= 1;
                }
            } catch (NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * Null passes through as null; otherwise RateHelper applies the rounding for the given
     * currency.
     */
    public static BigDecimal round(String currency, BigDecimal value) {
        if (value == null) {
            return null;
        }
        return RateHelper.getInstance().round(currency, value);
    }

    /**
     * 
     * Checks if owner is unique
     *
     */
    public static void validateOwner(BusinessEntityWrapper entityWrapper, String assetOwners) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        CollateralAssetManager assetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
        // The main entity is the partner role being validated; below it is cast to the role type
        // that matches the asset's type.
        BusinessEntityHolder mainEntity = entityWrapper.getMainEntity();
        // Without "asset" composite info there is no asset to check against, so the method
        // returns.
        Map compositeEntityInfo = entityWrapper.getEntityInfo().getCompositeEntityInfo("asset");
        if (compositeEntityInfo == null) {
            return;
        }
        // Only the first key of the composite info map is read and taken as the asset id; an empty
        // map would make next() throw NoSuchElementException.
        Long assetId = (Long) compositeEntityInfo.keySet().iterator().next();
        CollateralAsset asset = assetManager.findCollateralAssetEagerly(assetId);

        // The four asset checks are separate ifs. Each one links the role to the asset and then
        // runs the duplicity check over the property names it passes.
        if (asset instanceof SecurityAsset) {
            ((SecurityOwner) mainEntity).setSecuritiesToOwner((SecurityAsset) asset);
            partnerManager.checkPartnerDuplicity(Lists.newArrayList(), (PartnerRole) mainEntity, new String[] { "owner" });
        }

        if (asset instanceof MovableAsset) {
            ((MovableOwner) mainEntity).setMovableAsset((MovableAsset) asset);
            
            if (assetOwners != null) {
                // Comma-separated cluids become transient owner roles with only a partner cluid
                // set. They are added to the asset's owner list so the duplicity check also
                // compares the role against them. StringTokenizer skips empty tokens, so "a,,b"
                // yields two owners.
                StringTokenizer tokenizer = new StringTokenizer(assetOwners, ",");
                while (tokenizer.hasMoreTokens()) {
                    String cluid = tokenizer.nextToken();
                    MovableOwner owner = new MovableOwner();
                    owner.setPartnerRoleType("MOVOW");
                    Partner partner = new Partner();
                    partner.setCluid(cluid);
                    owner.setPartner(partner);
                    
                    ((MovableAsset) asset).getAssetOwners().add(owner);
                }
            }
            partnerManager.checkPartnerDuplicity(Lists.newArrayList(), (PartnerRole) mainEntity, new String[] { "assetOwners" });
        }

        if (asset instanceof BillOfExchangeAsset) {
            ((BoeAval) mainEntity).setBillOfExchange((BillOfExchangeAsset) asset);

            if (assetOwners != null) {
                // Same token handling as for movable owners, but the cluids become aval roles on
                // the bill of exchange.
                StringTokenizer tokenizer = new StringTokenizer(assetOwners, ",");
                while (tokenizer.hasMoreTokens()) {
                    String cluid = tokenizer.nextToken();
                    BoeAval aval = new BoeAval();
                    aval.setPartnerRoleType("BOEAV");
                    Partner partner = new Partner();
                    partner.setCluid(cluid);
                    aval.setPartner(partner);
                    
                    ((BillOfExchangeAsset) asset).getAvals().add(aval);
                }
            }
            // For a bill of exchange the check also receives the asset itself and covers five role
            // properties, not one.
            partnerManager.checkPartnerDuplicity(Lists.newArrayList(), (PartnerRole) mainEntity, (BillOfExchangeAsset) asset, new String[] {"avals", "debtors", "emitter", "endorsements", "remitter" } );
            
        }

        if (asset instanceof OtherAsset) {
            ((OtherAssetOwner) mainEntity).setOtherAsset((OtherAsset) asset);
            // Other assets compare the role only against the asset's existing owners.
            partnerManager.checkPartnerDuplicity(Lists.newArrayList(), (PartnerRole) mainEntity, new String[] { "otherAssetOwners" });
        }
    }
    
    /**
     * Runs moduloCheck with ten fixed weights and modulus 11.
     */
    public static boolean modulo11Check(String inputValue) {
        // Checksum weight
        int[] weight = { 6, 3, 7, 9, 10, 5, 8, 4, 2, 1 };

        // Example: "43" aligns with the last two weights, 2 and 1, giving 4*2 + 3*1 = 11, a
        // multiple of 11, so it passes; "53" gives 13 and fails.
        return moduloCheck(inputValue, weight, 11);
    }
    
    /**
     * Weighted checksum: digits are right-aligned against the weights, each is multiplied by its
     * weight, and the input passes when the sum is a multiple of modulo.
     */
    public static boolean moduloCheck(String inputValue, int[] weight, int modulo) {
        if (inputValue == null || inputValue.trim().length() == 0) {
            // Null or blank input passes, since there is nothing to check.
            return true;
        }

        String value = inputValue.trim();
        
        int start = 0;
        int vi = 0;
        // For longer input, vi starts past the extra leading characters, so with 12 characters and
        // 10 weights the first two are not checked. For shorter input the first weights are
        // skipped instead.
        if (value.length() > weight.length) {
            start = 0;
            vi = value.length() - weight.length;
        } else {
            start = weight.length - value.length();
        }
        
        int sum = 0;
        for (int i = start; i < weight.length; i++) {
            // Each character is parsed on its own; a non-digit makes Integer.parseInt throw
            // NumberFormatException.
            sum += Integer.parseInt(value.substring(vi, vi + 1)) * weight[i];
            vi++;
        }

        return ((sum % modulo) == 0);
    }
    
    /**
     * True when the field map is null or every value is either null or an extended string whose
     * values are all empty; the first other value ends the scan with false. Unlike
     * filterNotEmptyCount, an empty String or an empty collection counts as filled here.
     */
    public static boolean filterIsAllEmpty(CSFilterComponentIntf filterEntity) {
        boolean result = true;

        if (filterEntity.getFilterComponentFields() != null) {

            for (Map.Entry<String, Object> entry : filterEntity.getFilterComponentFields().entrySet()) {
                if (entry.getValue() instanceof CSFilterExtendedString) {
                    CSFilterExtendedString csf = (CSFilterExtendedString)entry.getValue();
                    if (!csf.isAllValueEmpty()) {
                        result = false;
                        break;
                    }
                }
                else {
                    if (entry.getValue() != null) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Counts the filled fields: extended strings with a non-empty value, non-empty collections,
     * strings other than "", and any other non-null value. Example: {a="", b=[1], c=5, d=null}
     * gives 2. A blank " " string is counted.
     */
    public static int filterNotEmptyCount(CSFilterComponentIntf filterEntity) {
        int result = 0;

        if (filterEntity.getFilterComponentFields() != null) {
            for (Map.Entry<String, Object> entry : filterEntity.getFilterComponentFields().entrySet()) {
                if (entry.getValue() instanceof CSFilterExtendedString) {
                    CSFilterExtendedString csf = (CSFilterExtendedString)entry.getValue();
                    if (!csf.isAllValueEmpty()) {
                        result++;
                    }
                }
                else {
                    if (entry.getValue() instanceof Collection) {
                        if (CollectionUtils.isNotEmpty(((Collection)entry.getValue()))) {
                            result++;
                        }
                    }
                    else if (entry.getValue() instanceof String) {
                        if (!"".equals(entry.getValue())) {
                            result++;
                        }
                    }
                    else if (entry.getValue() != null) {
                        result++;
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Same count with a length floor: a String counts when its trimmed length is at least
     * minLength, an extended string when isMinLengthOk(minLength) holds. With minLength 3, "ab "
     * trims to length 2 and is not counted, while "abc" is. With minLength 0 every String counts,
     * "" included.
     */
    public static int filterNotEmptyCount(CSFilterComponentIntf filterEntity, int minLength) {
        int result = 0;
        
        if (filterEntity.getFilterComponentFields() != null) {
            for (Map.Entry<String, Object> entry : filterEntity.getFilterComponentFields().entrySet()) {
                if (entry.getValue() instanceof CSFilterExtendedString) {
                    CSFilterExtendedString csf = (CSFilterExtendedString)entry.getValue();
                    if (csf.isMinLengthOk(minLength)) {
                        result++;
                    }
                }
                else {
                    if (entry.getValue() instanceof String) {                        
                        if (((String)entry.getValue()).trim().length() >= minLength) {
                            result++;
                        }
                    }
                    else if (entry.getValue() instanceof Collection) {
                        if (CollectionUtils.isNotEmpty(((Collection)entry.getValue()))) {
                            result++;
                        }
                    }
                    else if (entry.getValue() != null) {
                        result++;
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Returns the raw value for the key with "" turned into null; a missing key or a null map also
     * give null. Other values, extended strings included, come back unchanged.
     */
    public static Object filterGetValue(CSFilterComponentIntf filterEntity, String key) {
        Object result = null;
        
        if (filterEntity.getFilterComponentFields() != null) {
            result = filterEntity.getFilterComponentFields().get(key);
            if (result instanceof String && "".equals(result)) {
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the value only when it is a CSFilterExtendedString; any other value, a missing key
     * or a null map give null.
     */
    public static CSFilterExtendedString filterGetExtendedString(CSFilterComponentIntf filterEntity, String key) {
        CSFilterExtendedString result = null;
        
        if (filterEntity.getFilterComponentFields() != null) {
            Object value = filterEntity.getFilterComponentFields().get(key);
            if (value instanceof CSFilterExtendedString) {
                result = (CSFilterExtendedString)value;
            }
        }
        
        return result;
    }
    
    /**
     * True only when the value meets minLength, through isMinLengthOk for an extended string or by
     * trimmed length for a String. Any other type, a missing key or a null map give false.
     */
    public static boolean filterCheckExtendedString(CSFilterComponentIntf filterEntity, String key, int minLength) {
        boolean result = false;
        
        if (filterEntity.getFilterComponentFields() != null) {
            Object value = filterEntity.getFilterComponentFields().get(key);
            if (value instanceof CSFilterExtendedString) {
                result = ((CSFilterExtendedString)value).isMinLengthOk(minLength);
            }
            else {
                if (value instanceof String) {                        
                    result = ((String)value).trim().length() >= minLength;
                }
            }
        }
        
        return result;
    }

    /**
     * Checks if asset has activated or preactivated collateral
     */
    public static boolean hasActivatedOrPreactivatedCollateralToAsset(CollateralAsset collateralAsset) {
        return EJBHelper.getInstance().getEjb(CollateralAssetManager.class).hasActivatedOrPreactivatedCollateralToAsset(collateralAsset);
    }

    /**
     * Collects mandatory-field errors for a Collateral, or for a CollateralAsset with a collateral
     * in a relevant state, and throws them together as one ValidationException. Entities outside
     * those states pass without checks; any other type is rejected with IllegalArgumentException.
     */
    public static void validateObligatoryFields(BusinessEntityHolder<?> entity) {
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        ModelValidation modelValidationManager = EJBHelper.getInstance().getEjb(ModelValidation.class);
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // List.contains uses equals, so states must match these strings exactly, case included.
        List<String> relevantStatusList = Arrays.asList("preactivated", "activated", "terminated");
        ValidationResult validationResult = new ValidationResult();
        Class<?> cls;

        if (entity instanceof Collateral) {
            cls = Collateral.class;
            Collateral collateral = (Collateral) entity;
            if (relevantStatusList.contains(collateral.getState())) {
                try {
                    // The checked IllegalAccessException that additionalMandatoryFields can throw
                    // is rethrown wrapped in BaseException.
                    validationResult.concat(modelValidationManager.additionalMandatoryFields(collateral));
                } catch (IllegalAccessException e) {
                    throw new BaseException(e);
                }
                // Apart from the model validation, a collateral in a relevant state with a null or
                // empty provider list gets the no-provider error.
                if (collateral.getCollateralProviders() == null || collateral.getCollateralProviders().isEmpty()) {
                    BusinessEntityDescriptor collateralDescriptor = businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId());
                    validationResult.addError(collateralDescriptor, collateral.getId(), collateral.getCollateralID(), null, "cscollateral/thereIsNoConnectedProvider");
                }
            }
        } else if (entity instanceof CollateralAsset) {
            cls = CollateralAsset.class;
            CollateralAsset asset = (CollateralAsset) entity;
            boolean hasRelevantCollateral = false;
            // An asset is checked if at least one of its collaterals is in a relevant state; the
            // loop stops at the first such collateral.
            for (Collateral c : asset.getCollaterals()) {
                if (relevantStatusList.contains(c.getState())) {
                    hasRelevantCollateral = true;
                    break;
                }
            }

            if (hasRelevantCollateral) {
                try {
                    validationResult.concat(modelValidationManager.additionalMandatoryFields(asset));
                    // Items are required only when the asset's type settings name an item type
                    // other than "no_item"; an empty item type or "no_item" needs no items.
                    if (!StringUtils.isEmpty(asset.getCollateralTypeSettings().getAssetItemType()) 
                            && !"no_item".equals(asset.getCollateralTypeSettings().getAssetItemType()) 
                            && asset.getAssetItems().isEmpty()) {
                        BusinessEntityDescriptor assetDescriptor = businessEntityManager.getBusinessEntityById(asset.getBusinessEntityDescriptorId());
                        validationResult.addError(assetDescriptor, asset.getId(), asset.getAssetId(), null, "cscollateral/noItemsConnectedToAsset");
                    }
                } catch (IllegalAccessException e) {
                    throw new BaseException(e);
                }
            }
        } else {
            throw new IllegalArgumentException("Validated type must be a Collateral or a CollateralAsset");
        }

        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();

        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            // Only errors whose entity descriptor maps to cls or a subtype of it are kept, so
            // errors the model validation reports for other entity types are dropped.
            if (cls != null && cls.isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                if (validationEntry.getFieldName() == null) {
                    // An entry without a field name uses its message id as the display field name
                    // and gets no univ field name.
                    addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
                } else {
                    // The field name key is translated into the system default language for
                    // display, while the key itself is kept as the univ field name.
                    String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                    addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
                }
            }
        }

        if (!validationsToSignal.isEmpty()) {
            // All kept errors are raised at once; nothing is thrown when none are kept.
            throw new ValidationException(validationsToSignal);
        }
    }

    /**
     * Requires an account number only for DEMAT materialization: any other materialization, or a
     * filled account number, returns at once. Anything that is not a SecurityAssetItem, null
     * included, is rejected with IllegalArgumentException.
     */
    public static void validateSecurityAssetItemMandatoryFields(BusinessEntityHolder<?> entity) {
        if (entity == null || !(entity instanceof SecurityAssetItem)) {
            throw new IllegalArgumentException("Validated type must be a SecurityAssetItem!");
        }
        SecurityAssetItem securityAssetItem = (SecurityAssetItem) entity;

        if (!"DEMAT".equals(securityAssetItem.getSecurityMaterialization()) || StringUtils.isNotEmpty(securityAssetItem.getAccountNumber())) {
            return;
        }

        ValidationResult validationResult = new ValidationResult();
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // The identifier is String.valueOf(id), which is "null" for an unsaved item. The single
        // error then goes through the same filter and translation as in validateObligatoryFields
        // and is thrown.
        validationResult.addError(businessEntityManager.getBusinessEntityById(securityAssetItem.getBusinessEntityDescriptorId()), securityAssetItem.getId(), String.valueOf(securityAssetItem.getId()), null, "cscollateral/mandatoryAccountNumberIsEmpty");

        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        ModelValidation modelValidationManager = EJBHelper.getInstance().getEjb(ModelValidation.class);

        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();
        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            if (securityAssetItem != null && SecurityAssetItem.class.isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                if (validationEntry.getFieldName() == null) {
                    addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
                } else {
                    String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                    addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
                }
            }
        }
        if (!validationsToSignal.isEmpty()) {
            throw new ValidationException(validationsToSignal);
        }
    }

    /**
     * Builds one framework ValidationResult from the message id and optional parameters, sets the
     * display and univ field names, and appends it to the caller's list; throwing is left to the
     * caller.
     */
    public static void addErrorForField(List<hu.appello.webdp.model.validation.ValidationResult> validationResults, String fieldName, String fieldNameUniv, String validationMessageUnivId, Object... messageParameters) {
        hu.appello.webdp.model.validation.ValidationResult validationResult = new hu.appello.webdp.model.validation.ValidationResult(validationMessageUnivId, messageParameters);
        validationResult.setFieldName(fieldName);
        validationResult.setFieldNameUniv(fieldNameUniv);
        validationResults.add(validationResult);
    }

    /**
     * Throws every collected result as one ValidationException; an empty list does nothing.
     */
    public static void checkErrors(List<hu.appello.webdp.model.validation.ValidationResult> validationResults) {
        if (validationResults.size() > 0) {
            throw new ValidationException(validationResults);
        }
    }

    /**
     * OtherAgreement and Collateral go to the collateral variant, ThirdPartyPledge to its own
     * variant; both get the same regex list from CSCollateralUtils.
     */
    public static void validatePledgeRegistrarEntryNo(BusinessEntityHolder<?> entity) {
        if (entity instanceof OtherAgreement || entity instanceof Collateral) {
            validatePledgeRegistrarEntryNoForCollaterals(entity, CSCollateralUtils.PLEDGE_REGISTRAR_ENTRY_NO_REGEXS);
        } else if (entity instanceof ThirdPartyPledge) {
            validatePledgeRegistrarEntryNoForThirdPartyPledges(entity, CSCollateralUtils.PLEDGE_REGISTRAR_ENTRY_NO_REGEXS);
        } else {
            throw new IllegalArgumentException("Validated type must be a Collateral or OtherAgreement or ThirdPartyPledge");
        }
    }

    private static void validatePledgeRegistrarEntryNoForCollaterals(BusinessEntityHolder<?> entity, String[] regexs) {
        ValidationResult validationResult = new ValidationResult();

        Collateral collateral;
        String pledgeRegistrarEntryNo;

        // For an OtherAgreement the number comes from the agreement, while the collateral, its
        // type and its asset come from the agreement's collateral.
        if (entity instanceof OtherAgreement) {
            collateral = unproxy(((OtherAgreement)entity).getCollateral());
            pledgeRegistrarEntryNo = unproxy((OtherAgreement)entity).getPledgeRegistrarEntryNo();
        } else {
            collateral = unproxy((Collateral)entity);
            pledgeRegistrarEntryNo = unproxy((Collateral)entity).getPledgeRegistrarEntryNo();
        }

        // The format is checked only for a non-empty number on a collateral whose type is not
        // skipped and whose unproxied asset is a FunctionalUnit. Unproxying matters because a lazy
        // Hibernate proxy need not be an instance of the entity's real subclass.
        if (collateral == null || StringUtils.isEmpty(pledgeRegistrarEntryNo) 
                    || canSkipValidation(collateral) || !(unproxy(collateral.getCollateralAsset()) instanceof FunctionalUnit)) {
            return;
        }
        
        for (String regex : regexs) {
            // Pattern.matches requires the whole number to match; a match with any one regex
            // accepts it.
            if (Pattern.matches(regex, pledgeRegistrarEntryNo)) {
                return;
            }            
        }
        
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // When no regex matches, one error is recorded for the collateral, then filtered,
        // translated and thrown as in the other validators.
        validationResult.addError(businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId()), collateral.getId(), collateral.getCollateralID(), null, "cscollateral/invalidPledgeRegistrarEntryNo");
        
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        ModelValidation modelValidationManager = EJBHelper.getInstance().getEjb(ModelValidation.class);

        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();
        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            if (Collateral.class.isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                if (validationEntry.getFieldName() == null) {
                    addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
                } else {
                    String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                    addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
                }
            }
        }
        if (!validationsToSignal.isEmpty()) {
            throw new ValidationException(validationsToSignal);
        }
    }

    /**
     * Third-party variant with the same flow, but it reads the pledge registry record number,
     * checks the pledge's own asset and has no list of skipped types.
     */
    private static void validatePledgeRegistrarEntryNoForThirdPartyPledges(BusinessEntityHolder<?> entity, String[] regexs) {
        ValidationResult validationResult = new ValidationResult();

        ThirdPartyPledge thirdPartyPledge = unproxy((ThirdPartyPledge)entity);
        String pledgeRegistrarEntryNo = unproxy((ThirdPartyPledge)entity).getPledgeRegistryRecordNumber();
        
        if (thirdPartyPledge == null || StringUtils.isEmpty(pledgeRegistrarEntryNo) || !(unproxy(thirdPartyPledge.getCollateralAsset()) instanceof FunctionalUnit)) {
            return;
        }
        
        for (String regex : regexs) {
            if (Pattern.matches(regex, pledgeRegistrarEntryNo)) {
                return;
            }            
        }
        
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // String.valueOf of a null id gives "null" as the identifier for an unsaved pledge.
        validationResult.addError(businessEntityManager.getBusinessEntityById(thirdPartyPledge.getBusinessEntityDescriptorId()), thirdPartyPledge.getId(), String.valueOf(thirdPartyPledge.getId()), null, "cscollateral/invalidPledgeRegistryRecordNo");

        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();
        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            if (ThirdPartyPledge.class.isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                if (validationEntry.getFieldName() == null) {
                    addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
                } else {
                    String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                    addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
                }
            }
        }
        if (!validationsToSignal.isEmpty()) {
            throw new ValidationException(validationsToSignal);
        }        
    }
    
    /**
     * Unproxies the collateral's asset and casts it to FunctionalUnit before the private check.
     */
    public static boolean hasAtLeastOnePCRelatedREAI(CollateralFunctionalUnit collateral) {
        return hasAtLeastOnePCRelatedREAI((FunctionalUnit)unproxy(collateral.getCollateralAsset()));
    }

    /**
     * Collateral types whose pledge registrar number format is never checked.
     */
    private static boolean canSkipValidation(Collateral collateral) {
        return collateral instanceof CollateralBillOfExchange 
                || collateral instanceof CollateralFinancialGuarantee 
                || collateral instanceof CollateralGuarantee 
                || collateral instanceof CollateralLifeInsurance;
    }

    /**
     * False for no unit, an unsaved unit or a null item list. Otherwise the unit is reloaded by
     * id, and the method returns true as soon as one item is a real estate item with a property
     * certificate. An empty item list gives false.
     */
    private static boolean hasAtLeastOnePCRelatedREAI(FunctionalUnit functionalUnit) {
        if (functionalUnit == null || functionalUnit.getId() == null || functionalUnit.getAssetItems() == null) {
            return false;
        }
        
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // The null check above is on the passed instance; the loop below reads the reloaded,
        // stored unit.
        functionalUnit = crudManager.find(FunctionalUnit.class, functionalUnit.getId());
        
        for (CollateralAssetItem collateralAssetItem : functionalUnit.getAssetItems()) {
            if (collateralAssetItem instanceof RealEstateAssetItem && ((RealEstateAssetItem)collateralAssetItem).getPropertyCertificate() != null) {
                return true;
            }            
        }
        
        return false;
    }

    /**
     * Rejects anything that is not a Collateral with IllegalArgumentException.
     */
    public static void validateCollectionBankAccount(BusinessEntityHolder<?> entity) {
        if (!(entity instanceof Collateral)) {
            throw new IllegalArgumentException("Validated type must be a Collateral");
        }
    }
    
    /**
     * True when the collateral has no country of jurisdiction, or when every collateral of the
     * same asset has either none or the same one. X against [X, null] passes, X against [X, Y]
     * fails. The collateral itself, when in the list, compares equal.
     */
    public static boolean validateCountryOfJurisdictions(BusinessEntityHolder<?> entity) {
    	if(!(entity instanceof Collateral)) {
        	throw new IllegalArgumentException("Validated type must be a Collateral");
    	}
    	
    	Collateral collateral = unproxy(((Collateral)entity));
    	if(collateral.getCountryOfJurisdiction() == null) {
    		return true;
    	}
    	
    	for (Collateral coll : collateral.getCollateralAsset().getCollaterals()) {
    		if (coll.getCountryOfJurisdiction() != null && !StringUtils.isEqual(collateral.getCountryOfJurisdiction(), coll.getCountryOfJurisdiction())) {
    			return false;
    		}
    	}

    	return true;
    }

    /**
     * Unless the agent flag is FALSE (null still validates), the percentages of the non-deleted
     * syndication partners must add up to exactly one. Otherwise a single error on the syndication
     * partner list component is thrown.
     */
    public static void validateSyndicationPartners( BusinessEntityHolder<?> entity) {
        if (!(entity instanceof Collateral)) {
            throw new IllegalArgumentException("Validated type must be a Collateral");
        }
        
        Collateral collateral = unproxy(((Collateral)entity));
        if (Boolean.FALSE.equals(collateral.getSyndicatedCSIsAgent())) {
            return;
        }

        BigDecimal percentageSum = BigDecimal.ZERO;
        for (SyndicationPartner syndicationPartner : collateral.getSyndicationPartners()) {
            if (Boolean.TRUE.equals(syndicationPartner.isDeleted())) {
                continue;
            }

            // A null percentage resets the sum to zero and stops the loop, so the total differs
            // from one and the error is always raised.
            if (syndicationPartner.getSyndicationPercentage() == null) {
                percentageSum = BigDecimal.ZERO;
                break;
            }
            percentageSum = percentageSum.add(syndicationPartner.getSyndicationPercentage());
        }

        // compareTo ignores scale, so 0.60 + 0.40 = 1.00 passes. 0.5 + 0.4 = 0.9 fails, and no
        // partners give 0 and fail.
        if (percentageSum.compareTo(BigDecimal.ONE) == 0) {
            return;
        }

        ValidationResult validationResult = new ValidationResult();

        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // Unlike the other validators here, this error carries a field name key, so the loop below
        // translates it for display.
        validationResult.addError(businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId()), collateral.getId(), String.valueOf(collateral.getId()), "cscollateral/SyndicationPartnersListComponent", "cscollateral/EMSG443");

        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();
        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            if (Collateral.class.isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                if (validationEntry.getFieldName() == null) {
                    addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
                } else {
                    String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                    addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
                }
            }
        }
        if (!validationsToSignal.isEmpty()) {
            throw new ValidationException(validationsToSignal);
        }
    }

    /**
     * Returns the entity behind a Hibernate proxy, initializing it if needed; null and non-proxy
     * entities come back unchanged. The cast is unchecked, so the implementation is taken to be of
     * type T.
     */
    private static <T> T unproxy(T entity) {
        if (entity == null) return null;
        if(entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }
}
