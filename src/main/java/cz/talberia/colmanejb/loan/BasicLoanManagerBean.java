/*
 * Manages loans (BasicLoan and its subtypes) as a stateless EJB. It creates loans of the right
 * subclass by firing named rules on a logical product code, and persists them with an allocation
 * cluster and a generated loan number. It answers whether a loan is secured, either by real
 * loan-collateral links or by links seen in a modeling's allocation graph. It replaces or
 * duplicates one loan with another by moving or copying change items, collateral links and MPL
 * children. It also imports loan data from a backend product service and maps agreement fields
 * onto the loan. Methods usually reload entities with find before changing them, and they flush
 * and refresh around allocation cluster updates so each step works on current database state.
 */
package cz.talberia.colmanejb.loan;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.BasicLoanGen;
import cz.talberia.colman.model.loan.GenPartnerWarnSignalsRepDTO;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.LoansAndGuaranteesStage;
import cz.talberia.colman.model.loan.MPLStage;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.loan.UpdateLoanDTO;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpServiceFault;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ExtendedProductInstance;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FinancialProductAgreement;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FullProductInstancePartyRelation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanejb.esbintegration.converter.ColmanCgpServiceWrapper;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.annotation.ModuleUtils;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Container-managed stateless bean. The find, save, delete, refresh and runJPQLQuery helpers used
 * throughout come from AbstractManager and act on the same persistence context, so entities loaded
 * in one method stay managed across the calls it makes within a transaction.
 */
@Stateless
public class BasicLoanManagerBean extends AbstractManager implements BasicLoanManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BasicLoanManagerBean.class);
    /**
     * Used only by loadWithRealType to turn a loan's business entity descriptor id into the
     * concrete Java class to load.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Looks up, creates and saves the modeling change items (loan, relation and loan-MPL items)
     * that several methods here read or rewrite.
     */
    @EJB
    private ChangeItemManager changeItemManager;
    /**
     * Supplies values from "virtual_loan_id_seq", which save turns into generated loan numbers for
     * loans that have none.
     */
    @EJB
    private CSSequenceManager sequenceManager;
    /**
     * Creates main debtor roles, lists the modelings related to a loan, builds allocation graphs
     * and writes modeling history; the replace methods also use it to activate modelings and
     * update their connected elements afterwards.
     */
    @EJB
    private ModelingManager modelingManager;
    /**
     * Keeps allocation clusters consistent when a loan-collateral link is created (join) or moved
     * away from a loan (split).
     */
    @EJB
    private AllocationClusterManager allocationClusterManager;
    @EJB
    private UniversalLanguageManager universalLanguageManager;
    /**
     * Provides the system date that decides a backend-imported Loan's drawdown end flag.
     */
    @EJB
    private CSBatchManager batchManager;

    /**
     * Fires the named rules that create a loan instance of the right subclass, compute its logical
     * product code and refresh its derived values.
     */
    @EJB
    private RuleExecutor ruleExecutor;

    /**
     * Resolves partner role type codes to code elements so warning signal rows can show a readable
     * role name.
     */
    @EJB
    private CodeListManager codeListManager;
    @EJB
    private PartnerManager partnerManager;

    @EJB
    private DescriptionManager descriptionManager;
    /**
     * Tells getLoansToAssetNotEodMode whether an asset already has an active collateral, which
     * narrows the collaterals it considers.
     */
    @EJB
    private CollateralAssetManager collateralAssetManager;

    /**
     * Supplies the loans linked to a collateral for getLoansToAssetNotEodMode.
     */
    @EJB
    private CollateralManager collateralManager;

    @EJB
    private UserManager userManager;

    /**
     * Not injected; built in init for each bean instance and shared by both backend search
     * methods, so it is only usable after the container has run the PostConstruct callback.
     */
    private ColmanCgpServiceWrapper colmanCgpServiceWrapper;

    @PostConstruct
    public void init() {
        colmanCgpServiceWrapper = new ColmanCgpServiceWrapper();
    }

    /**
     * Removes every ModelingLoanRelation that points at the loan before the loan itself, so no
     * modeling relation row is left referencing a deleted loan.
     */
    @Override
    public <E extends AuditedEntity<?>> void delete(BasicLoan loan, MethodExecutionContext executionContext) {
        getCrudManager().delete(getCrudManager().runJPQLQuery("from ModelingLoanRelation rel where rel.loan = ?",
                ModelingLoanRelation.class, loan), executionContext);
        super.delete(loan, executionContext);
    }

    /**
     * Same as delete, but flushes at once so the delete statements reach the database now and any
     * constraint failure surfaces here rather than at commit.
     */
    @Override
    public <E extends AuditedEntity<?>> void deleteWithFlush(BasicLoan loan, MethodExecutionContext executionContext) {
        delete(loan, executionContext);
        getCrudManager().getEntityManager().flush();
    }

    /**
     * Creates the loan for its logical product code if it is new,
     * otherwise saves the existing one.
     * Assigns an {@link AllocationCluster} and a virtual loan number when missing
     * and saves the newly created {@link LoanChangeItem} if there is any.
     *
     * @return persisted and saved loan
     */
    @Override
    public BasicLoan save(BasicLoan loan, ModelingEntity modelingEntity,
                          MethodExecutionContext executionContext) {

        // A loan without an id is not persisted as given: its fields are copied into locals, a
        // fresh instance of the subclass chosen by the logical product code is built through
        // createLoan, and the copied values are written back onto that instance.
        if (loan.getId() == null) {
            loan.setCreatedLoan(null);
            String tempLogProdCode = loan.getLogicalProductCode();
            Long tempCreTime = loan.getCreTime();
            String tempSourceSystemId = loan.getSourceSystemId();
            LoanChangeItem tempLoanChangeItem = loan.getNewlyCreatedChangeItem();
            BigDecimal limit = loan.getCurrentLimit();
            String ccy = loan.getCurrency();
            String state = loan.getState();
            String loanNumber = loan.getLoanNumber();
            // Prefix and suffix are read only from a Loan or an Overdraft and are null for any
            // other incoming type; they are written back only if the rule-built instance is a Loan
            // or Overdraft, so their values survive only when both sides have these fields.
            String loanPrefix = loan instanceof Loan ? ((Loan) loan).getLoanPrefix() : loan instanceof Overdraft ?
                    ((Overdraft) loan).getLoanPrefix() : null;
            String loanSuffix = loan instanceof Loan ? ((Loan) loan).getLoanSuffix() : loan instanceof Overdraft ?
                    ((Overdraft) loan).getLoanSuffix() : null;
            BigDecimal bsOutstandingPlusOffBall = loan.getBsOutstandingPlusOffBall();
            BigDecimal riskValue = loan.getRiskValue();
            PartnerLoanRole partnerLoanRole = loan.getMainDebtor();
            String loanName = loan.getLoanName();
            String loanAgreementNumber = loan.getLoanAgreementNumber();
            Date maturityDate = loan.getMaturityDate();
            BigDecimal ledgerBalance = loan instanceof Overdraft ? ((Overdraft) loan).getLedgerBalance() : null;
            String type = loan.getType();
            String typeDesc = loan.getTypeDesc();
            String purposeLoan = loan instanceof Loan ? ((Loan) loan).getPurposeLoan() : null;
            loan = createLoan(tempLogProdCode, executionContext);
            loan.setLogicalProductCode(tempLogProdCode);
            loan.setCreTime(tempCreTime);
            loan.setNewlyCreatedChangeItem(tempLoanChangeItem);
            loan.setSourceSystemId(tempSourceSystemId);
            loan.setCurrency(ccy);
            loan.setCurrentLimit(limit);
            loan.setState(state);
            // Overrides the descriptor id set inside createLoan with "cscollateral/" plus the
            // simple class name of the rule-built instance, for example "cscollateral/Overdraft".
            loan.setBusinessEntityDescriptorId("cscollateral/" + loan.getClass()
                    .getSimpleName());
            loan.setLoanNumber(loanNumber);
            loan.setRiskValue(riskValue);
            loan.setLoanNumber(loanNumber);
            loan.setLoanName(loanName);
            loan.setLoanAgreementNumber(loanAgreementNumber);
            loan.setMaturityDate(maturityDate);
            loan.setType(type);
            loan.setTypeDesc(typeDesc);
            loan.setBsOutstandingPlusOffBall(bsOutstandingPlusOffBall);
            if (loan instanceof Overdraft) {
                ((Overdraft) loan).setLedgerBalance(ledgerBalance);
                ((Overdraft) loan).setLoanPrefix(loanPrefix);
                ((Overdraft) loan).setLoanSuffix(loanSuffix);
            }
            if (loan instanceof Loan) {
                ((Loan) loan).setPurposeLoan(purposeLoan);
                ((Loan) loan).setLoanPrefix(loanPrefix);
                ((Loan) loan).setLoanSuffix(loanSuffix);
            }
            // The new instance is saved before the main debtor is attached and before the rule
            // refresh runs, so those steps work with a persisted loan.
            save(loan, executionContext);
            //Setting Main Debtor
            if (loan.getMainDebtor() == null) {
                // An existing main debtor role is reattached by id through getReference, which
                // yields a reference without loading the role; with no previous role a new main
                // debtor is created for the modeling.
                loan.setMainDebtor(partnerLoanRole == null ?
                        modelingManager.createNewMainDebtor(modelingEntity, loan, executionContext) :
                        getEntityManager().getReference(PartnerLoanRole.class, partnerLoanRole.getId()));
            }
            refreshLoan(loan, modelingEntity, false, executionContext);
        }
        // Covers a loan that is still unsaved but carries a newly created change item: the main
        // debtor is then created from the change item's own modeling instead of the modeling
        // argument.
        if (loan.getId() == null && loan.getNewlyCreatedChangeItem() != null) {
            //Create PartnerROle...
            loan.setMainDebtor(modelingManager.createNewMainDebtor(loan.getNewlyCreatedChangeItem().getModel(),
                    loan, executionContext));
        }
        // Change items are looked up only for a persisted loan with a modeling; otherwise an empty
        // list stands in and no query runs.
        List<LoanChangeItem> loanChangeItems = loan.getId() == null || modelingEntity == null ? Lists
                .<LoanChangeItem>newArrayList()
                : changeItemManager.getChangeItemByElementAndModel(loan, modelingEntity);

        // A loan without an allocation cluster gets a fresh empty cluster, saved first so the loan
        // references a persisted cluster.
        if (loan.getAllocationCluster() == null) {
            AllocationCluster cluster = super.save(new AllocationCluster(), executionContext);
            loan.setAllocationCluster(cluster);
        }

        // Generated loan numbers are "CL" plus the sequence value zero-padded to eight digits, for
        // example 42 gives "CL00000042"; %08d only pads, so a value of nine or more digits yields
        // a longer number.
        if (loan.getLoanNumber() == null) {
            Long virtualLoanId = sequenceManager.seqNextValue("virtual_loan_id_seq");
            loan.setLoanNumber("CL" + String.format("%08d", virtualLoanId));
        }
        descriptionManager.calculateDescription(loan);
        // A newly created change item is pointed back at the loan, the loan is saved, its approval
        // state is derived from the modeling when one is given (otherwise from
        // calculateApprovalState), and only then is the change item saved.
        if (loan.getNewlyCreatedChangeItem() != null) {
            loan.getNewlyCreatedChangeItem().setLoan(loan);
            this.save(loan, executionContext);
            loan.setApprovalState(modelingEntity != null
                    ? ApprovalStateUtil.calculateApprovalSateByCurrentModel(modelingEntity)
                    : calculateApprovalState(loan));
            changeItemManager.save(loan.getNewlyCreatedChangeItem(), executionContext);
        }
        // Final save, so the description, cluster and loan number set above are written even when
        // there was no change item.
        this.save(loan, executionContext);
        return loan;
    }

    /**
     * Returns loan numbers, not database ids, for all loans in no defined order; loans without a
     * number contribute null entries.
     */
    public List<String> getAllLoanIds() {
        String jpql = "select basicLoan.loanNumber from BasicLoan basicLoan ";

        List<String> assetIdList = runJPQLQuery(jpql);

        return assetIdList;
    }

    /**
     * Returns true if the main debtor of the loan is the same partner
     * as the partner of the modeling.
     */
    @Override
    public boolean equalsPartners(ModelingEntity modelingEntity, BasicLoan loan) {
        // Both entities are reloaded and compared by partner cluid; the loan needs a main debtor
        // and the modeling a partner, otherwise the chained getters throw a NullPointerException.
        String cluid = find(BasicLoan.class, loan.getId()).getMainDebtor().getPartner().getCluid();
        String cluid1 = find(ModelingEntity.class, modelingEntity.getId()).getPartner().getCluid();
        return cluid.equals(cluid1);
    }

    /**
     * One typed query is reused for both loans by resetting its parameter; getSingleResult throws
     * when a main debtor has no matching role row.
     */
    public boolean equalsMainDebtors(BasicLoan loan1, BasicLoan loan2) {
        TypedQuery<String> query = getEntityManager().createQuery(
                "select distinct p.cluid from PartnerLoanRole role " +
                        "left join role.partner p where role = :role", String.class);
        query.setParameter("role", loan1.getMainDebtor());
        String cluid1 = query.getSingleResult();
        query.setParameter("role", loan2.getMainDebtor());
        String cluid2 = query.getSingleResult();

        return cluid1.equals(cluid2);
    }

    /**
     * Returns {@code true} if a not terminated collateral is connected to the loan,
     * or the loan is connected to a collateral in a related modeling.
     * Unless {@code directly}, the connections of the MPL children or of the parent MPL count too.
     */
    @Override
    public boolean isSecured(BasicLoan selectedLoan, boolean directly) {
        // A loan counts as secured when it has a non-terminated collateral link of its own, or,
        // failing that, when at least one related modeling's graph shows it linked.
        BasicLoan loan = find(BasicLoan.class, selectedLoan.getId());
        return isSecuredByActiveCollateral(loan, directly) || !isSecuredByVirtualLink(loan, directly).isEmpty();
    }

    @Override
    public boolean isSecured(BasicLoan selectedLoan, boolean directly, ModelingEntity modelingEntity) {
        BasicLoan loan = find(BasicLoan.class, selectedLoan.getId());
        return isSecuredByActiveCollateral(loan, directly) || !isSecuredByVirtualLink(loan, directly, modelingEntity)
                .isEmpty();
    }

    /**
     * The loan is reloaded through find so its link collections come from the persistence context
     * rather than the caller's possibly detached copy.
     */
    public boolean isSecuredByActiveCollateral(BasicLoan loan, boolean directly) {
        loan = find(BasicLoan.class, loan.getId());//from cache
        boolean secured;
        // An MPL checks its own links first; unless directly is set, it then checks each child
        // loan and stops at the first child with a non-terminated collateral.
        if (loan.isMultiPurposeLine()) {
            secured = hasNonTerminatedCollateral(loan.getLoanCollateralLinks());
            if (!secured && !directly) {
                for (BasicLoan basicLoan : loan.getLoans()) {
                    secured = hasNonTerminatedCollateral(basicLoan.getLoanCollateralLinks());
                    if (secured) break;
                }
            }
        } else {
            // An ordinary loan checks its own links first; unless directly is set, it then checks
            // the links of its real parent MPL, if it has one.
            secured = hasNonTerminatedCollateral(loan.getLoanCollateralLinks());
            if (!secured && !directly && loan.getMpl() != null)
                secured = hasNonTerminatedCollateral(loan.getMpl().getLoanCollateralLinks());
        }
        return secured;
    }

    /**
     * Returns the modelings whose allocation graph shows the loan secured. With no modelings
     * passed, it checks every modeling related to the loan. For example, with directly set to
     * false, a child loan with no link of its own is reported for a modeling whose graph links its
     * parent MPL to a collateral.
     */
    public List<ModelingEntity> isSecuredByVirtualLink(BasicLoan loan, boolean directly, ModelingEntity... modelings) {
        //get loan from cache
        loan = find(BasicLoan.class, loan.getId());

        if (modelings == null || modelings.length == 0)
            modelings = modelingManager.getRelatedModelings(loan).toArray(new ModelingEntity[0]);
        List<ModelingEntity> securedInModelings = Lists.newArrayList();
        for (ModelingEntity modeling : modelings) {
            AllocationGraph graph = modelingManager.modelingEntityToGraph(modeling);
            // Graph nodes are looked up by loan number, so a loan absent from a modeling's graph
            // is skipped for that modeling.
            Node loanNode = graph.getLoanNodeByLoanNumber(loan.getLoanNumber());
            if (loanNode != null) {
                // A direct loan-collateral edge settles the case, and the parent or child checks
                // below are skipped.
                if (graph.getEachLoanCollateralLink(loanNode).iterator().hasNext())
                    securedInModelings.add(modeling);
                else if (!directly) {
                    if (loan.isMultiPurposeLine()) {
                        // Walks the MPL's child edges and adds the modeling once, at the first
                        // child that has a collateral link.
                        for (Edge edge : graph.getEachLoanByMPL(loanNode)) {
                            Node node = edge.getOpposite(loanNode);
                            if (graph.getEachLoanCollateralLink(node).iterator().hasNext()) {
                                securedInModelings.add(modeling);
                                break;
                            }
                        }
                    } else {
                        // For a non-MPL loan, the parent MPL node in the graph decides when the
                        // loan itself has no link.
                        Node mplNode = graph.getParentLoanNode(loanNode);
                        if (mplNode != null)
                            if (graph.getEachLoanCollateralLink(mplNode).iterator().hasNext())
                                securedInModelings.add(modeling);
                    }
                }
            }
        }
        return securedInModelings;
    }


    /**
     * The assignment inside the condition both records the result and stops the loop at the first
     * link whose collateral is not terminated; an empty iterable gives false.
     */
    private boolean hasNonTerminatedCollateral(Iterable<LoanCollateralLink> links) {
        boolean hasNonTerminatedCollateral = false;
        for (LoanCollateralLink link : links) {
            if (hasNonTerminatedCollateral = !link.getCollateral().isTerminated()) break;
        }
        return hasNonTerminatedCollateral;
    }

    /**
     * Counts loans whose main debtor's partner is in the list and whose state is one of the given
     * states, leaving out loans under an MPL unless that MPL's state is 'Terminated'; a null
     * states argument becomes an empty set.
     */
    public Long getLoansByPartnersCount(List<Partner> partners, String... states) {
        String jpql = "SELECT count(basicLoan.id) FROM BasicLoan basicLoan "
                + "JOIN basicLoan.mainDebtor "
                + "JOIN basicLoan.mainDebtor.partner "
                + "LEFT JOIN basicLoan.mpl mpl "
                + "WHERE basicLoan.mainDebtor.partner IN :partners "
                + "and basicLoan.state in :states "
                + "and (mpl is null or mpl.state = 'Terminated')";
        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("partners", partners);
        query.setParameter("states", Sets.newHashSet(states == null ? new String[0] : states));
        return query.getSingleResult();
    }

    /**
     * Same filter as getLoansByPartnersCount, but returns the loans themselves through named
     * parameters.
     */
    public List<BasicLoan> getLoansByPartners(List<Partner> partners, String... states) {
        Map<String, Object> params = new HashMap<>();

        params.put("partners", partners);
        params.put("states", Sets.newHashSet(states == null ? new String[0] : states));

        String jpql = "SELECT basicLoan FROM BasicLoan basicLoan "
                + "JOIN basicLoan.mainDebtor "
                + "JOIN basicLoan.mainDebtor.partner "
                + "LEFT JOIN basicLoan.mpl mpl "
                + "WHERE basicLoan.mainDebtor.partner IN :partners "
                + "and basicLoan.state in :states "
                + "and (mpl is null or mpl.state = 'Terminated')";

        return runJPQLQuery(jpql, BasicLoan.class, params);
    }

    @Override
    public void refreshLoan(BasicLoan loan, ModelingEntity modelingEntity, boolean eodMode,
                            MethodExecutionContext executionContext) {
        // Delegates to the static rule container; eodMode is passed through unchanged, and the
        // non-EOD callers in this class pass false.
        CSCollateralRuleContainer.refreshLoan(loan, modelingEntity, eodMode);
    }

    /**
     * Fetch-joins the links and their collaterals in one query; distinct collapses the duplicate
     * root rows that a collection fetch join produces.
     */
    public BasicLoan findEagerly(BasicLoan basicLoan) {
        return runJPQLQueryWithSingleResult(
                "select distinct l from BasicLoan l " +
                        "left join fetch l.loanCollateralLinks links " +
                        "left join fetch links.collateral " +
                        "where l.id = ?", BasicLoan.class, basicLoan.getId());
    }

    /**
     * Loads the loan with its actual result fetch-joined, so it can be read without a further lazy
     * load.
     */
    public BasicLoan findLoanByIdFetchActualResult(Long loanId) {
        return runJPQLQueryWithSingleResult(
                "select distinct l from BasicLoan l " +
                        "left join fetch l.actualResult " +
                        "where l.id = ?", BasicLoan.class, loanId);
    }

    @Override
    public String getPartnerCluidByLoan(BasicLoan param) {
        BasicLoan loan = find(BasicLoan.class, param.getId());

        PartnerLoanRole partnerLoanRole = loan.getMainDebtor();
        if (partnerLoanRole == null) {
            return null;
        }
        Partner partner = partnerLoanRole.getPartner();
        if (partner == null) {
            return null;
        }
        return partner.getCluid();
    }

    /**
     * Reads the description stored on the role itself rather than the partner's; null when there
     * is no main debtor.
     */
    public String getMainDebtorPartnerDescriptionByLoan(BasicLoan loanParam) {
        BasicLoan loan = find(BasicLoan.class, loanParam.getId());

        PartnerLoanRole partnerLoanRole = loan.getMainDebtor();
        if (partnerLoanRole == null) {
            return null;
        }
        return partnerLoanRole.getPartnerDescription();
    }

    /**
     * Returns all collaterals directly connected to the given loan.
     */
    @Override
    public List<Collateral> getConnectedCollaterals(BasicLoan basicLoan) {
        // Flush mode COMMIT keeps the fetch query from flushing pending changes of the persistence
        // context first; AUTO is restored once the query has run.
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        basicLoan = findEagerly(basicLoan);
        // Lists.transform returns a lazy view, so the collateral is read from each link when the
        // caller iterates the list, not here.
        List<Collateral> list = Lists.transform(Lists.newArrayList(
                basicLoan.getLoanCollateralLinks()), new Function<LoanCollateralLink,
                Collateral>() {
            @Override
            public Collateral apply(LoanCollateralLink input) {
                return input.getCollateral();
            }
        });
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.AUTO);
        return list;
    }

    /**
     * Returns the collaterals directly connected to the given loan,
     * changed by the connections created or deleted in the given modelings.
     */
    public List<Collateral> getConnectedCollaterals(BasicLoan basicLoan, ModelingEntity... modelingEntity) {
        // Starts from the real linked collaterals and overlays the relation change items of the
        // given modelings. For example, real links to A and B, a "deleted" item for B and a
        // "created" item for C give A and C; with no modelings, only the real links remain.
        Set<Collateral> connectedCollaterals = Sets.newHashSet(getConnectedCollaterals(basicLoan));
        Set<Long> modelingIds = Sets.newHashSet();
        for (ModelingEntity entity : modelingEntity)
            modelingIds.add(entity.getId());

        if (modelingIds.isEmpty()) {
            // The placeholder id keeps the IN parameter from being an empty collection when no
            // modelings are passed.
            modelingIds.add(-1000L);
        }

        TypedQuery<RelationChangeItem> query = getEntityManager().createQuery(
                "select distinct r from RelationChangeItem r " +
                        "left join fetch r.collateral " +
                        "where r.model.id in :modelingIds " +
                        "and r.basicLoan = :basicLoan " +
                        "and r.changeType = :changeType", RelationChangeItem.class);
        query.setParameter("modelingIds", modelingIds);
        query.setParameter("basicLoan", basicLoan);
        query.setParameter("changeType", "deleted");
        // Deletions are applied before creations, so a collateral that is both deleted and created
        // across the given modelings ends up in the result.
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            connectedCollaterals.remove(relationChangeItem.getCollateral());
        }
        query.setParameter("changeType", "created");
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            connectedCollaterals.add(relationChangeItem.getCollateral());
        }

        for (Collateral collateral : connectedCollaterals) {
            // Hibernate proxies are replaced by their real implementations, so callers get the
            // concrete asset subclass and settings objects and instanceof checks on them work.
            if (collateral.getCollateralAsset() instanceof HibernateProxy) {
                collateral.setCollateralAsset((CollateralAsset) ((HibernateProxy) collateral.getCollateralAsset())
                        .getHibernateLazyInitializer().getImplementation());
            }
            if (collateral.getCollateralAsset().getCollateralTypeSettings() instanceof HibernateProxy) {
                CollateralSubtypeSettings collateralSubtypeSettings = (CollateralSubtypeSettings) ((HibernateProxy)
                        collateral.getCollateralAsset()
                                .getCollateralTypeSettings()).getHibernateLazyInitializer().getImplementation();
                collateral.getCollateralAsset().setCollateralTypeSettings(collateralSubtypeSettings);
            }
        }

        return Lists.newArrayList(connectedCollaterals);
    }

    /**
     * Same overlay as above for a single modeling, returned as collateral ids through a lazy
     * transformed view.
     */
    public List<Long> getConnectedCollateralIds(BasicLoan basicLoan,
                                                ModelingEntity modelingEntity) {
        return Lists.transform(getConnectedCollaterals(basicLoan, modelingEntity), new Function<Collateral, Long>() {
            @Override
            public Long apply(Collateral input) {
                return input.getId();
            }
        });
    }

    @Override
    public List<BasicLoan> findActiveLoansByMainDebtors(Set<Partner> differentMainDebtors) {
        // Collects partner ids of the main debtors; the placeholder id keeps the IN list non-empty
        // when the set is empty, so the query returns no loans instead of failing.
        List<Long> mainDebtors = Lists.newArrayList();
        for (Partner mainDebtor : differentMainDebtors) {
            mainDebtors.add(mainDebtor.getId());
        }

        if (mainDebtors.isEmpty()) {
            mainDebtors.add(-1000L);
        }

        // Only loans in state 'active' are returned, with their allocation cluster fetched in the
        // same query.
        String queryString = "select distinct loan from BasicLoan loan " +
                "left join fetch loan.allocationCluster " +
                "where loan.mainDebtor.partner.id in :mainDebtors " +
                "and loan.state = 'active'";
        TypedQuery<BasicLoan> query = getEntityManager().createQuery(queryString, BasicLoan.class);
        query.setParameter("mainDebtors", mainDebtors);

        return query.getResultList();
    }


    @Override
    public boolean existsActiveLoanForCluid(String cluid) {

        // Counts only active loans whose main debtor's partner has client category 'CORPORATE';
        // any count above zero gives true.
        String queryString = "select count(loan.id) from BasicLoan loan " +
                "where loan.mainDebtor.partner.cluid = :cluid " +
                "and loan.state = 'active' " +
                "and loan.mainDebtor.partner.clientCategory = 'CORPORATE'";

        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("cluid", cluid);
        Long activeLoanCount = query.getSingleResult();
        return activeLoanCount > 0;
    }

    /**
     * Creates the
     * proper loan object instance based on the logical product code
     */
    private BasicLoan createLoan(String logicalProductCode, MethodExecutionContext executionContext) {

        // These two calls run before the rule context is built; their return values are not used.
        userManager.findUserById(executionContext.getUserId());
        universalLanguageManager.getSystemDefaultLanguage();

        WebdpRule.RuleFiringContext ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);

        // The rule runs on a throwaway BasicLoan carrying only the descriptor id and product code;
        // the rule is expected to place an instance of the proper subclass in its createdLoan
        // field.
        BasicLoan loanForRule = new BasicLoan();
        loanForRule.setBusinessEntityDescriptorId(ModuleUtils.getModulAndEntityUrlForEntity(loanForRule.getClass
                ()));
        loanForRule.setLogicalProductCode(logicalProductCode);
        loanForRule = (BasicLoan) ruleExecutor.fireRule("CreateBasicLoanByLogicalProductCodeRule", loanForRule, ruleContext);

        BasicLoan loan = loanForRule.getCreatedLoan();
        // No created instance means the product code has no mapping, which is reported as a
        // validation error naming the code.
        if (loan == null) {
            throw new ValidationException(null, null,
                    "cscollateral/missingLogicalProduct", logicalProductCode);
        }

        // Every loan built here starts with approval state "new" and a descriptor id matching its
        // concrete class.
        loan.setApprovalState("new");
        loan.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(loan.getClass()));
        return loan;
    }

    @Override
    public BasicLoan createLoan(UpdateLoanDTO updateLoan, HasPartner hasPartner, MethodExecutionContext ctx, ModelingEntity modelingEntity) {

        // createLoan above already throws when the product code has no mapping, so this path goes
        // on with a non-null loan.
        BasicLoan loan = createLoan(updateLoan.getLogicalProductCode(), ctx);
        Assert.notNull(loan, "Missing logical product code mapping. (" + updateLoan.getLogicalProductCode() + ")");

        if (loan != null) {
            // The risk value doubles as the current limit, the evidence number becomes the loan
            // number, and a new main debtor is created from the partner holder.
            loan.setState(DefaultStateMachine.Status.CREATED.name());
            loan.setCurrentLimit(updateLoan.getRiskValue());
            loan.setSourceSystemId(updateLoan.getSystemId());
            loan.setLoanNumber(updateLoan.getEvidenceNumber());
            loan.setRiskValue(updateLoan.getRiskValue());
            loan.setCurrency(updateLoan.getLoanCurrency());
            loan.setLogicalProductCode(updateLoan.getLogicalProductCode());
            loan.setMainDebtor(modelingManager.createNewMainDebtor(hasPartner.getPartner(), ctx));
            loan.setApprovalState("new");


            // The rule refresh needs both a risk value and a currency; without either, the loan is
            // returned unrefreshed.
            if (updateLoan.getRiskValue() != null && updateLoan.getLoanCurrency() != null) {
                refreshLoan(loan, modelingEntity, false, ctx);
            }
        }
        return loan;
    }

    /**
     * The entity name in the query comes from the requested class's simple name, so subclasses
     * narrow the search.
     */
    public <T extends BasicLoan> T findLoanByEvidenceNumber(String evidenceName, Class<T> loanType) {
        List<T> result = runJPQLQuery("select loan from " + loanType.getSimpleName()
                + " loan where loan.loanNumber = ? ", loanType, evidenceName);

        // Returns the loan only when exactly one matches; zero or several matches both give null.
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Builds warning signal rows for the partners around a loan: first its own roles, then the
     * roles on its collaterals, their assets and the asset items. A partner already listed at an
     * earlier level is not added again, so the first row found for a partner is kept.
     */
    public List<GenPartnerWarnSignalsRepDTO> getGeneratePartnerWarningSignals(BasicLoan loan) {
        BasicLoan basicLoan = findLoanByLoanId(loan.getId());
        List<Collateral> collaterals = findCollateralByLoanId(loan.getId());
        List<CollateralAsset> collateralAssets = findCollateralAssetByLoanId(loan.getId());
        List<CollateralAssetItem> collateralAssetsItems = findCollateralAssetItemsByLoanId(loan.getId());

        List<GenPartnerWarnSignalsRepDTO> generatePartnerWarningSignals = Lists.newArrayList();

        generatePartnerWarningSignals.addAll(getPartnerRolesByLoan(basicLoan));
        addNotExiting(generatePartnerWarningSignals, getPartnerRolesByCollateral(collaterals));
        addNotExiting(generatePartnerWarningSignals, getPartnerRolesByCollateralAsset(collateralAssets));
        addNotExiting(generatePartnerWarningSignals, getPartnerRolesByCollateralAssetItem(collateralAssetsItems));
        return generatePartnerWarningSignals;
    }

    /**
     * Returns the child loans of the given MPL.
     */
    @Override
    public List<BasicLoan> getMplLoans(BasicLoan basicLoan) {
        // An unsaved MPL has no children yet, so an empty list is returned without running the
        // query.
        return basicLoan.getId() == null
                ? Lists.<BasicLoan>newArrayList()
                : runJPQLQuery("select distinct child " +
                "from BasicLoan child join fetch child.mpl basicLoan where basicLoan.id = ?", BasicLoan.class, basicLoan.getId());
    }

    /**
     * De-duplicates by partner id, and adds each new partner id to the map as it goes, so
     * duplicates inside the new list are dropped as well. For example, existing rows for partners
     * 1 and 2 plus new rows for partners 2, 3 and 3 add only the first row for partner 3.
     */
    private void addNotExiting(List<GenPartnerWarnSignalsRepDTO> generatePartnerWarningSignals, List<GenPartnerWarnSignalsRepDTO> newGeneratePartnerWarningSignals) {
        Map<Long, Boolean> exitingPartners = new HashMap<>();

        for (GenPartnerWarnSignalsRepDTO genPartnerWarnSignalsRepDTO : generatePartnerWarningSignals) {
            exitingPartners.put(genPartnerWarnSignalsRepDTO.getPartnerRoleEntity().getPartner().getId(), true);
        }

        for (GenPartnerWarnSignalsRepDTO genPartnerWarnSignalsRepDTO : newGeneratePartnerWarningSignals) {
            if (!exitingPartners.containsKey(genPartnerWarnSignalsRepDTO.getPartnerRoleEntity().getPartner().getId())) {
                exitingPartners.put(genPartnerWarnSignalsRepDTO.getPartnerRoleEntity().getPartner().getId(), true);
                generatePartnerWarningSignals.add(genPartnerWarnSignalsRepDTO);
            }
        }
    }

    /**
     * Finds a BasicLoan by id.
     */
    @Override
    public BasicLoan findLoanByLoanId(Long id) {
        // Plain lookup by id; gives the result of runJPQLQueryWithSingleResult for a missing id.
        return runJPQLQueryWithSingleResult(
                "select loan from BasicLoan loan " +
                        "where loan.id = ?", BasicLoan.class, id);
    }

    /**
     * Same lookup with the parent MPL fetch-joined, so it can be read without a further lazy load.
     */
    public BasicLoan findLoanByLoanIdFetchMpl(Long id) {
        return runJPQLQueryWithSingleResult(
                "select loan from BasicLoan loan " +
                        "left join fetch loan.mpl " +
                        "where loan.id = ?", BasicLoan.class, id);
    }

    /**
     * Collaterals linked to the loan through LoanCollateralLink; distinct collapses rows repeated
     * by the fetch joins.
     */
    private List<Collateral> findCollateralByLoanId(Long id) {
        return runJPQLQuery(
                "select distinct collateral from Collateral collateral " +
                        "left join fetch collateral.loanCollateralLinks links " +
                        "left join fetch links.loan loan " +
                        "where loan.id = ?", Collateral.class, id);
    }

    /**
     * Assets whose collaterals are linked to the loan, reached through collateral and link fetch
     * joins.
     */
    private List<CollateralAsset> findCollateralAssetByLoanId(Long id) {
        return runJPQLQuery(
                "select distinct asset from CollateralAsset asset " +
                        "left join fetch asset.collaterals collateral " +
                        "left join fetch collateral.loanCollateralLinks links " +
                        "left join fetch links.loan loan " +
                        "where loan.id = ?", CollateralAsset.class, id);
    }

    /**
     * Asset items whose asset's collaterals are linked to the loan, one level deeper than the
     * asset query.
     */
    private List<CollateralAssetItem> findCollateralAssetItemsByLoanId(Long id) {
        return runJPQLQuery(
                "select distinct item from CollateralAssetItem item " +
                        "left join fetch item.asset asset " +
                        "left join fetch asset.collaterals collateral " +
                        "left join fetch collateral.loanCollateralLinks links " +
                        "left join fetch links.loan loan " +
                        "where loan.id = ?", CollateralAssetItem.class, id);
    }

    /**
     * The three addList overloads ignore null single results and null or empty lists, so optional
     * role queries can be passed straight in.
     */
    private void addList(List<PartnerRole> result, PartnerRole partnerRole) {
        if (partnerRole != null) {
            result.add(partnerRole);
        }
    }

    private void addList(List<GenPartnerWarnSignalsRepDTO> result, GenPartnerWarnSignalsRepDTO partnerRole) {
        if (partnerRole != null) {
            result.add(partnerRole);
        }
    }

    private void addList(List result, List partnerRole) {
        if (partnerRole != null && partnerRole.size() > 0) {
            result.addAll(partnerRole);
        }
    }

    /**
     * Borrower roles come back as a list and the main debtor role as a single result; distinct
     * drops a role found by both queries before the rows are built.
     */
    private List<GenPartnerWarnSignalsRepDTO> getPartnerRolesByLoan(BasicLoan basicLoan) {
        List<PartnerRole> result = Lists.newArrayList();
        result = runJPQLQuery("select plr from PartnerLoanRole plr " +
                "left join fetch plr.loanOfBorrower loan " +
                "where loan.id = ? ", PartnerRole.class, basicLoan.getId());
        addList(result, runJPQLQueryWithSingleResult("select plr from PartnerLoanRole plr " +
                "left join fetch plr.loanOfMainDebtor loan " +
                "where loan.id = ? ", PartnerRole.class, basicLoan.getId()));
        return createPartnerWarnSignals((AuditedEntity) basicLoan, basicLoan.getLoanNumber(), basicLoan.getDescription(), distinct(result));
    }

    /**
     * Collateral provider roles are queried per collateral, and each collateral's rows carry its
     * collateral id and description.
     */
    private List<GenPartnerWarnSignalsRepDTO> getPartnerRolesByCollateral(List<Collateral> collaterals) {
        List<GenPartnerWarnSignalsRepDTO> result = Lists.newArrayList();

        for (Collateral collateral : collaterals) {
            addList(result, createPartnerWarnSignals((AuditedEntity) collateral, collateral.getCollateralID(), collateral.getDescription(), runJPQLQuery("select cp from CollateralProvider cp " +
                    "left join fetch cp.collateral collateral " +
                    "where collateral.id = ? ", PartnerRole.class, collateral.getId())));
        }

        return result;
    }

    private List<GenPartnerWarnSignalsRepDTO> getPartnerRolesByCollateralAsset(List<CollateralAsset> collateralAssets) {
        List<GenPartnerWarnSignalsRepDTO> result = Lists.newArrayList();

        List<PartnerRole> partnerRoleResult = Lists.newArrayList();

        // Each asset subtype has its own role entities, so the queries depend on the concrete
        // class; subtypes that hold at most one role of a kind use the single-result query, and
        // the rest collect lists.
        for (CollateralAsset collateralAsset : collateralAssets) {
            //Switch on asset type
            if (collateralAsset instanceof BillOfExchangeAsset) {
                BillOfExchangeAsset asset = (BillOfExchangeAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from BoeEmitter partnerRole " +
                        "left join fetch partnerRole.billOfExchange asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from BoeAval partnerRole " +
                        "left join fetch partnerRole.billOfExchange asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from BoeEndorsement partnerRole " +
                        "left join fetch partnerRole.billOfExchange asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from BoeDebtor partnerRole " +
                        "left join fetch partnerRole.billOfExchange asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof FinancialGuaranteeAsset) {
                FinancialGuaranteeAsset asset = (FinancialGuaranteeAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from FinancialGuaranteeIssuer partnerRole " +
                        "left join fetch partnerRole.financialGuarantee asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof GuaranteeAsset) {
                GuaranteeAsset asset = (GuaranteeAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from GuaranteeIssuer partnerRole " +
                        "left join fetch partnerRole.guaranteeAsset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof LifeInsuranceAsset) {
                LifeInsuranceAsset asset = (LifeInsuranceAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from LifeInsInsuredPerson partnerRole " +
                        "left join fetch partnerRole.lifeInsurance asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from LifeInsInsuranceCompany partnerRole " +
                        "left join fetch partnerRole.lifeInsurance asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from LifeInsCollector partnerRole " +
                        "left join fetch partnerRole.lifeInsurance asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof MovableAsset) {
                MovableAsset asset = (MovableAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from MovableOwner partnerRole " +
                        "left join fetch partnerRole.movableAsset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof OtherAsset) {
                OtherAsset asset = (OtherAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from OtherAssetOwner partnerRole " +
                        "left join fetch partnerRole.otherAsset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof ReceivableAsset) {
                ReceivableAsset asset = (ReceivableAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from ReceivableOwner partnerRole " +
                        "left join fetch partnerRole.receivableAsset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from RecievableSubdebtor partnerRole " +
                        "left join fetch partnerRole.receivableAsset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof SecurityAsset) {
                SecurityAsset asset = (SecurityAsset) collateralAsset;
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from SecurityOwner partnerRole " +
                        "left join fetch partnerRole.securitiesToOwner asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
                // Security emitters are reached through the security items belonging to the asset,
                // not through the asset directly.
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from SecurityEmitter partnerRole " +
                        "left join fetch partnerRole.securityItems item " +
                        "left join fetch item.asset asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            } else if (collateralAsset instanceof FunctionalUnit) {
                FunctionalUnit asset = (FunctionalUnit) collateralAsset;
                addList(partnerRoleResult, runJPQLQuery("select partnerRole from RealEstatePledger partnerRole " +
                        "left join fetch partnerRole.functionalUnit asset " +
                        "where asset.id = ? ", PartnerRole.class, asset.getId()));
            }


            // The rows for an asset carry its asset id and description, and distinct removes roles
            // collected more than once.
            addList(result, createPartnerWarnSignals((AuditedEntity) collateralAsset, collateralAsset.getAssetId(), collateralAsset.getDescription(), distinct(partnerRoleResult)));
        }
        return result;
    }

    private List<GenPartnerWarnSignalsRepDTO> getPartnerRolesByCollateralAssetItem(List<CollateralAssetItem> collateralAssetItems) {
        List<GenPartnerWarnSignalsRepDTO> result = Lists.newArrayList();

        List<PartnerRole> partnerRoleResult = Lists.newArrayList();

        for (CollateralAssetItem collateralAssetItem : collateralAssetItems) {
            // Only security items have an emitter role to look up; rows for the item use its
            // database id as the entity id.
            if (collateralAssetItem instanceof SecurityAssetItem) {
                SecurityAssetItem assetItem = (SecurityAssetItem) collateralAssetItem;
                addList(partnerRoleResult, runJPQLQueryWithSingleResult("select partnerRole from SecurityEmitter partnerRole " +
                        "left join fetch partnerRole.securityItems assetItem " +
                        "where assetItem.id = ? ", PartnerRole.class, assetItem.getId()));
            }

            addList(result, createPartnerWarnSignals((AuditedEntity) collateralAssetItem, collateralAssetItem.getId().toString(), collateralAssetItem.getDescription(), distinct(partnerRoleResult)));

        }
        return result;
    }

    /**
     * Roles without a partner produce no row. The role name comes from the "CBCOL_PartnerRoleType"
     * code list in the system default language and stays unset when no code element matches.
     */
    private List<GenPartnerWarnSignalsRepDTO> createPartnerWarnSignals(AuditedEntity entity, String entityId, String entityDesc, List<PartnerRole> partnerRoles) {
        List<GenPartnerWarnSignalsRepDTO> result = Lists.newArrayList();
        for (PartnerRole partnerRole : partnerRoles) {
            if (partnerRole.getPartner() != null) {
                GenPartnerWarnSignalsRepDTO genPartnerWarnSignalsRepDTO = new GenPartnerWarnSignalsRepDTO();
                genPartnerWarnSignalsRepDTO.setAuditedEntity(entity);
                genPartnerWarnSignalsRepDTO.setEntityId(entityId);
                genPartnerWarnSignalsRepDTO.setEntityDesc(entityDesc);
                genPartnerWarnSignalsRepDTO.setPartnerRoleEntity(partnerRole);
                CodeElement element = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_PartnerRoleType", partnerRole.getPartnerRoleType(), "cscollateral");
                if (element != null) {
                    genPartnerWarnSignalsRepDTO.setPartnerRole(universalLanguageManager
                            .getValue(element.getDisplayNameUniv(), universalLanguageManager.getSystemDefaultLanguage()));
                }
                genPartnerWarnSignalsRepDTO.setCluid(partnerRole.getPartner().getCluid());
                genPartnerWarnSignalsRepDTO.setPartnerDesc(partnerRole.getPartner().getDescription());
                addList(result, genPartnerWarnSignalsRepDTO);
            }

        }
        return result;
    }

    /**
     * Keeps the first occurrence of each role by equals, in list order; contains on a list makes
     * this quadratic in the number of roles.
     */
    private List<PartnerRole> distinct(List<PartnerRole> oldPartnerRoles) {
        List<PartnerRole> newPartnerRoles = Lists.newArrayList();

        for (PartnerRole partnerRole : oldPartnerRoles) {
            if (!newPartnerRoles.contains(partnerRole)) {
                addList(newPartnerRoles, partnerRole);
            }
        }
        return newPartnerRoles;
    }

    @Override
    public <T extends BasicLoan> T findLoanBySourceSystemAndEvidenceNumber(String sourceSystem, String evidenceName, Class<T> loanType) {
        // First tries the exact pair of source system and loan number; if that finds nothing, it
        // tries the number as an originalLoanNumber, which replaceLoan sets on a loan that took
        // over another loan's place.
        T loan = runJPQLQueryWithSingleResult("select loan from " + loanType.getSimpleName()
                + " loan where loan.sourceSystemId = ? and loan.loanNumber = ? ", loanType, sourceSystem, evidenceName);

        if (loan == null) {
            loan = runJPQLQueryWithSingleResult("select loan from " + loanType.getSimpleName()
                    + " loan where loan.originalLoanNumber = ? ", loanType, evidenceName);
        }

        return loan;
    }

    public <E extends BasicLoan> E loadWithRealType(BasicLoan basicLoan) {
        // The descriptor id is mapped to its registered Java class and the loan is loaded as that
        // type; the cast to E is unchecked.
        Class<E> loanClass = (Class<E>) businessEntityManager.getBusinessEntityById(basicLoan
                .getBusinessEntityDescriptorId()).getJavaClass();
        return find(loanClass, basicLoan.getId());
    }

    /**
     * Returns true if there is a loan under given mpl
     * that has a connection to a collateral.
     *
     * @param rciNeeded if {@code true} the loans and collateral connections
     *                  of the given modeling's change items are counted too
     */
    private boolean hasMplLoanWhichConnectedToCollateral(BasicLoan mpl,
                                                         ModelingEntity modelingEntity,
                                                         boolean rciNeeded) {
        //get loans that are assigned to the mpl
        Set<BasicLoan> loans = new HashSet<>(mpl.getLoans());
        // With rciNeeded, children that a LoanMplChangeItem assigns to this MPL in the modeling
        // are added to the real children, and the set merges duplicates.
        if (rciNeeded) {
            //get loans that are actually loans to mpl in the given modeling
            loans.addAll(runJPQLQuery(" SELECT loanMplChangeItem.childLoan " +
                    "from LoanMplChangeItem loanMplChangeItem " +
                    "WHERE loanMplChangeItem.model = ? " +
                    "and loanMplChangeItem.mpl = ?", BasicLoan.class, modelingEntity, mpl));
        }

        return doesLoansConnectedToCollateral(loans, modelingEntity, rciNeeded);
    }

    /**
     * Returns true if any of the loan in given list has
     * a connection to any collateral.
     *
     * @param rciNeeded if {@code true} the not deleted collateral connections
     *                  of the given modeling's change items are counted too
     */
    private boolean doesLoansConnectedToCollateral(Set<BasicLoan> loans,
                                                   ModelingEntity modelingEntity,
                                                   boolean rciNeeded) {
        // An empty set answers false at once, which also avoids an IN clause with an empty
        // collection.
        if (loans.isEmpty()) {
            return false;
        }
        // Real links count always; with rciNeeded, relation change items of the modeling that are
        // not "deleted" count too. For example, no real links and one "created" item gives 0 + 1 >
        // 0, so true.
        String queryString = "SELECT COUNT(lcl.id) FROM LoanCollateralLink lcl where lcl.loan in :loans ";
        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("loans", loans);

        Long lclCount = query.getSingleResult();
        Long rciCount = 0L;
        if (rciNeeded) {
            queryString = "SELECT COUNT(rci.id) FROM RelationChangeItem rci where rci.model = :model " +
                    "and rci.basicLoan in :loans and rci.changeType <> :changeType";
            query = getEntityManager().createQuery(queryString, Long.class);
            query.setParameter("model", modelingEntity);
            query.setParameter("loans", loans);
            query.setParameter("changeType", "deleted");
            rciCount = query.getSingleResult();
        }
        return lclCount + rciCount > 0;
    }

    /**
     * Copies the target's modeling data onto the source without moving it, so the target keeps its
     * own links and change items. It returns the modelings related to either loan.
     */
    public Set<ModelingEntity> duplicateLoan(BasicLoan targetParam, BasicLoan sourceParam, MethodExecutionContext ctx) {
        ReplaceLoanValidator.validate(sourceParam, targetParam, ctx, true);

        BasicLoan sourceLoan = find(BasicLoan.class, sourceParam.getId());
        BasicLoan targetLoan = find(BasicLoan.class, targetParam.getId());

        Set<ModelingEntity> relatedModelings = Sets.newHashSet();

        List<ModelingEntity> sourcesModelings = modelingManager.getRelatedModelings(sourceLoan);
        List<ModelingEntity> targetsModelings = modelingManager.getRelatedModelings(targetLoan);
        relatedModelings.addAll(sourcesModelings);
        relatedModelings.addAll(targetsModelings);

        // For each modeling the target takes part in, the source gets a matching loan change item
        // unless it already has an "added" or "selectedLoan" item there.
        for (LoanChangeItem loanChangeItem : targetLoan.getLoanChangeItems()) {
            //create the same added and selectedLoan change items under the newly assigned loan
            if (changeItemManager.getChangeItemByElementAndModel(sourceLoan,
                    loanChangeItem.getModel(), new String[]{"added", "selectedLoan"}).isEmpty()) {
                LoanChangeItem loanChangeItem1 = new LoanChangeItem();
                loanChangeItem1.setModel(loanChangeItem.getModel());
                loanChangeItem1.setChangeType(loanChangeItem.getChangeType());
                loanChangeItem1.setLoan(sourceLoan);
                loanChangeItem1.setParentChangeItem(loanChangeItem.getParentChangeItem());
                loanChangeItem1.setSynchParentChangeItem(loanChangeItem.getSynchParentChangeItem());
                save(loanChangeItem1, ctx);
            }
        }


        // Each target link is duplicated as a new link to the source, and the cluster is joined
        // for it. The flush and refreshes after each link make the cluster update and the next
        // iteration see the new link in the database and in both loans' collections.
        for (LoanCollateralLink link : targetLoan.getLoanCollateralLinks()) {
            getEntityManager().refresh(link);
            Collateral collateral = link.getCollateral();
            getEntityManager().refresh(collateral);
            LoanCollateralLink newLink = new LoanCollateralLink();
            EntityUtil.setBaseFields(newLink);
            newLink.setState(link.getState());
            newLink.setCollateral(collateral);
            newLink.setLoan(sourceLoan);
            save(newLink, ctx);
            allocationClusterManager.updateClusterOnJoin(newLink);
            getEntityManager().flush();
            getEntityManager().refresh(sourceLoan);
            getEntityManager().refresh(targetLoan);
        }

        // A target without collateral links still gives the source a "selectedLoan" item in every
        // modeling related to the target.
        if (targetLoan.getLoanCollateralLinks().isEmpty()) {
            for (ModelingEntity modeling : targetsModelings) {
                changeItemManager.createLoanChangeItem(modeling, sourceLoan, "selectedLoan", ctx);
            }
        }

        // Relation change items are copied, keeping the model, collateral, change type and parent
        // links, so the source shows the same planned connections as the target.
        for (RelationChangeItem changeItem : targetLoan.getRelationChangeItems()) {
            RelationChangeItem newChangeItem = new RelationChangeItem();
            EntityUtil.setBaseFields(newChangeItem);
            newChangeItem.setModel(changeItem.getModel());
            newChangeItem.setBasicLoan(sourceLoan);
            newChangeItem.setCollateral(changeItem.getCollateral());
            newChangeItem.setChangeType(changeItem.getChangeType());
            newChangeItem.setParentChangeItem(changeItem.getParentChangeItem());
            newChangeItem.setSynchParentChangeItem(changeItem.getSynchParentChangeItem());
            changeItemManager.save(newChangeItem, ctx);
        }

        // The target's agreement number replaces the source's only when the target has one.
        if (targetLoan.getLoanAgreementNumber() != null) {
            sourceLoan.setLoanAgreementNumber(targetLoan.getLoanAgreementNumber());
        }

        sourceLoan.setCloned(true);
        save(sourceLoan, ctx);

        return relatedModelings;
    }

    /**
     * Replaces the target loan with the source across all related modelings: MPL children, the
     * real MPL parent, collateral links, loan and relation change items, the agreement number and
     * notifications pass to the source. A virtual target is deleted at the end, and every related
     * modeling is then updated and activated.
     */
    public Set<ModelingEntity> replaceLoan(BasicLoan targetParam, BasicLoan sourceParam, MethodExecutionContext ctx) {
        ReplaceLoanValidator.validate(sourceParam, targetParam, ctx);

        BasicLoan source = find(BasicLoan.class, sourceParam.getId());
        BasicLoan target = find(BasicLoan.class, targetParam.getId());

        Set<ModelingEntity> relatedModelings = Sets.newHashSet();

        List<ModelingEntity> targetsModelings = modelingManager.getRelatedModelings(target);
        List<ModelingEntity> sourcesModelings = modelingManager.getRelatedModelings(source);

        relatedModelings.addAll(targetsModelings);
        relatedModelings.addAll(sourcesModelings);

        List<LoanMplChangeItem> targetsLoanMplChangeitems = changeItemManager.getConnectedLoanMplChangeItem(target);
        List<LoanMplChangeItem> sourcesLoanMplChangeitems = changeItemManager.getConnectedLoanMplChangeItem(source);

        // The MPL case moves children between the two lines; the non-MPL case moves the target's
        // parent assignments instead.
        boolean mplReplacing = target.isMultiPurposeLine();
        //If target loan is an MPL then handle all the
        // connections that related to its childern loan
        if (mplReplacing) {
            //if there is any modeling that connected to the old mpl
            //then a history for it must be created
            if (targetsModelings != null) {
                for (ModelingEntity model : targetsModelings) {
                    modelingManager.createModelingHistory(ModelingHistory.ActionTypes.LOAN_REPLACE,
                            ModelingHistory.EntityTypes.MPL_LOAN, MDC.get("userName"), "Removed MPL Loan: " + target
                            .getDescription() + "\nNew MPL Loan: " + source.getDescription(), model, ctx);
                }
            }
            //delete virtual childs of the old mpl that are not secured
            //and reassign other childs to the new one
            for (LoanMplChangeItem loanMplChangeItem : targetsLoanMplChangeitems) {
                // Skips change items already deleted earlier in this call (find returns null) and
                // items belonging to activated modelings, whose content is not rewritten.
                if (find(LoanMplChangeItem.class, loanMplChangeItem.getId()) == null
                        || loanMplChangeItem.getModel().getState()
                        .equals(ModelingEntity.State.activated.name())) {
                    continue;
                }

                //virutal loans that not secured anywhere must be deleted
                if (loanMplChangeItem.getChildLoan().isVirtual() && !isSecured(loanMplChangeItem.getChildLoan(), true)) {
                    delete(loanMplChangeItem, ctx);
                    delete(loanMplChangeItem.getChildLoan(), ctx);
                    //if there is any modeling that connected to the loan
                    //then a history for it must be created
                    if (targetsModelings != null) {
                        for (ModelingEntity model : targetsModelings) {
                            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE,
                                    ModelingHistory.EntityTypes.LOAN, MDC.get("userName"),
                                    (loanMplChangeItem.getChildLoan() != null) ? loanMplChangeItem.getChildLoan().getDescription() : null, model, ctx);
                        }
                    }
                } else {
                    //reassign other childs
                    loanMplChangeItem.setMpl((MultiPurposeLine) source);
                    save(loanMplChangeItem, ctx);
                }
            }

            // Flushes the deletions, then reloads and refreshes both MPLs so their collections no
            // longer contain the deleted children.
            getEntityManager().flush();
            target = find(BasicLoan.class, target.getId());
            source = find(BasicLoan.class, source.getId());
            refresh(target);
            refresh(source);
            //move the children loan-loan relations to the other modelings
            //if the child loan is virtual then the related data must be deleted
            for (LoanMplChangeItem loanMplChangeItem : sourcesLoanMplChangeitems) {
                if (find(LoanMplChangeItem.class, loanMplChangeItem.getId()) == null
                        || loanMplChangeItem.getModel().getState()
                        .equals(ModelingEntity.State.activated.name())) {
                    continue;
                }
                //Related data of a virtual loan must be deleted
                if (loanMplChangeItem.getChildLoan().isVirtual()) {
                    BasicLoan childLoan = find(BasicLoan.class, loanMplChangeItem.getChildLoan().getId());
                    if (childLoan != null) {
                        Set<PartnerLoanRole> roles = Sets.newHashSet();
                        roles.add(childLoan.getMainDebtor());
                        roles.addAll(childLoan.getBorrowers());
                        for (PartnerLoanRole role : roles) {
                            Partner partner = role.getPartner();
                            partner.getPartnerRoles().remove(role);
                        }
                        if (childLoan.getLoanCollateralLinks().isEmpty())
                            delete(childLoan, ctx);
                    } else {
                        delete(loanMplChangeItem, ctx);
                    }
                } else {
                    //reassign all children that are not virtual
                    for (ModelingEntity targetsModel : targetsModelings) {
                        targetsModel = getEntityManager().find(ModelingEntity.class, targetsModel.getId());
                        BasicLoan childLoan = loanMplChangeItem.getChildLoan();
                        LoanMplChangeItem changeItem = new LoanMplChangeItem();
                        changeItem.setModel(targetsModel);
                        changeItem.setMpl((MultiPurposeLine) source);
                        changeItem.setChildLoan(childLoan);
                        changeItem.setChangeType(loanMplChangeItem.getChangeType());
                        save(changeItem, ctx);
                        if (changeItemManager.getChangeItemByElementAndModel(childLoan, targetsModel, new String[]{"added"}).isEmpty()) {
                            //create change items and remove ModelingLoanRelation
                            //if there is any
                            ModelingLoanRelation rel =
                                    getCrudManager().runJPQLQueryWithSingleResult("from ModelingLoanRelation rel where rel.modelingEntity = ? and rel.loan = ?",
                                            ModelingLoanRelation.class, targetsModel, childLoan);
                            if (rel != null) {
                                getCrudManager().delete(rel, ctx);
                            }
                            changeItemManager.createLoanChangeItem(targetsModel, childLoan, "added", ctx);
                        }
                    }
                }
            }

            getEntityManager().flush();
            refresh(source);
        }
        //if target is not MPL then its mpl parents
        //and its mpl are reassigned to the source
        else {
            // For a non-MPL target, its MPL parent assignments in modelings move to the source.
            for (LoanMplChangeItem loanMplChangeItem : target.getMplParents()) {
                loanMplChangeItem.setChildLoan(source);
                save(loanMplChangeItem, ctx);
            }
            // A real MPL parent moves too: the target is detached and saved first, then the source
            // is attached, so the two loans never share the parent in one save.
            if (target.getMpl() != null) {
                BasicLoan mpl = target.getMpl();
                target.setMpl(null);
                save(target, ctx);
                refresh(target);

                source.setMpl(mpl);
                save(source, ctx);
                refresh(source);
            }
            //if there is any modeling that connected to the old loan
            //then a history for it must be created

            if (targetsModelings != null) {
                for (ModelingEntity model : targetsModelings) {
                    modelingManager.createModelingHistory(ModelingHistory.ActionTypes.LOAN_REPLACE,
                            ModelingHistory.EntityTypes.LOAN, MDC.get("userName"), "Removed loan: " + target.getDescription()
                            + "\nNew loan: " + source.getDescription(), model, ctx);
                }
            }
        }

        //handle the loan-colllateral connections
        for (LoanCollateralLink loanCollateralLink : target.getLoanCollateralLinks()) {
            Collateral collateral = loanCollateralLink.getCollateral();
            allocationClusterManager.updateClusterOnSplit(target, collateral);

            getCrudManager().getEntityManager().flush();
            refresh(loanCollateralLink);
            refresh(target);
            refresh(collateral);
            loanCollateralLink.setLoan(source);
            save(loanCollateralLink, ctx);
            getCrudManager().getEntityManager().flush();
            refresh(loanCollateralLink);
            refresh(collateral);
            refresh(loanCollateralLink.getLoan());

            allocationClusterManager.updateClusterOnJoin(loanCollateralLink);
            getCrudManager().getEntityManager().flush();
            refresh(loanCollateralLink.getLoan());
            refresh(collateral);
            refresh(loanCollateralLink);
            // Moving a link clears its collateral's grace period date.
            collateral.setGracePeriodDate(null);
            save(collateral, ctx);
        }

        getCrudManager().getEntityManager().flush();

        // A "new" item becomes "selectedLoan". When MPLs are replaced, the source gets an "added"
        // item in the modeling (its ModelingLoanRelation is dropped first) and the target's item
        // stays on the target; otherwise the item itself moves to the source.
        ChangeItem newChangeItem = null;
        for (LoanChangeItem loanChangeItem : target.getLoanChangeItems()) {
            if (find(LoanChangeItem.class, loanChangeItem.getId()) == null) continue;

            if (loanChangeItem.getChangeType().equals("new")) {
                loanChangeItem.setChangeType("selectedLoan");
            }

            if (mplReplacing) {
                if (changeItemManager.getChangeItemByElementAndModel(source,
                        loanChangeItem.getModel(), new String[]{"added"}).isEmpty()) {
                    ModelingLoanRelation rel = getCrudManager().runJPQLQueryWithSingleResult("from ModelingLoanRelation rel where rel.modelingEntity = ? and rel.loan = ?",
                            ModelingLoanRelation.class, loanChangeItem.getModel(), source);
                    if (rel != null) {
                        getCrudManager().delete(rel, ctx);
                    }
                    newChangeItem = changeItemManager.createLoanChangeItem(loanChangeItem.getModel(), source, "added", ctx);
                }
            } else {
                loanChangeItem.setLoan(source);
            }
            save(loanChangeItem, ctx);
        }


        // Relation change items move to the source; in the MPL case their parent becomes the last
        // "added" item created above, which stays null if none was created.
        for (RelationChangeItem relationChangeItem : target.getRelationChangeItems()) {
            relationChangeItem.setBasicLoan(source);
            if (mplReplacing) {
                relationChangeItem.setParentChangeItem(newChangeItem);
            }
            save(relationChangeItem, ctx);
        }

        // An empty or null agreement number on the target leaves the source's number unchanged.
        if (!StringUtils.isEmpty(target.getLoanAgreementNumber())) {
            source.setLoanAgreementNumber(target.getLoanAgreementNumber());
        }

        // Records the replaced loan's number on the source, which lets
        // findLoanBySourceSystemAndEvidenceNumber find the source under the old number.
        source.setOriginalLoanNumber(target.getLoanNumber());
        save(source, ctx);

        // Clear detaches everything, so the target is reloaded with collections that reflect all
        // the moves above before it is checked.
        getEntityManager().flush();
        getEntityManager().clear();
        target = find(BasicLoan.class, target.getId());
        //a virtual target loan is deleted
        if (target.isVirtual()) {
            for (TaskNotification taskNotification : target.getNotifications()) {
                taskNotification.setLoan(source);
            }

            delete(target, ctx);
        }

        getEntityManager().flush();
        getEntityManager().clear();

        // Every modeling touched by either loan has its connected elements updated and is
        // activated again.
        for (ModelingEntity modelingEntity : relatedModelings) {
            modelingManager.updateConnectedElement(modelingEntity, ctx);
            modelingManager.activateModel(modelingEntity, ctx);
        }

        return Sets.newHashSet(relatedModelings);
    }


    /**
     * Replaces target loan with source loan in the given modeling:
     * --the replacement is validated
     * --in case of two MPLs the children of the target are moved to the source
     * --relation change items of the modeling are moved to the source
     * --loan-collateral links are moved to the source
     * --loan change items of the modeling are moved to the source
     * --source loan agreement number is updated with target's one
     * when target has one
     * --virtual target is deleted from the DB
     */

    public void replaceLoanInModeling(BasicLoan targetParam, BasicLoan sourceParam,
                                      ModelingEntity modelingEntity, MethodExecutionContext executionContext) {

        // Both loans are reloaded before validation. The rules below reject cases in this order:
        // replacing a loan with itself, mixing MPL and non-MPL, different parent MPLs, MPL onto a
        // loan with a parent, and combinations where both sides are already linked to collaterals.
        BasicLoan source = find(BasicLoan.class, sourceParam.getId());
        BasicLoan target = find(BasicLoan.class, targetParam.getId());

        boolean isTargetVirtualLoan = target.isVirtual();

        if (source.getId().equals(target.getId())) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation1");
        }

        //if one of them is mpl and other is not then it cannot be replaced
        if (source.isMultiPurposeLine() != target.isMultiPurposeLine()) {
            throw new ValidationException(null, null,
                    "cscollateral/replaceLoanValidation11");
        }


        // Two loans under real parent MPLs can only be replaced by one another when the parent is
        // the same.
        if (source.getMpl() != null && target.getMpl() != null) {
            if (!source.getMpl().getId().equals(target.getMpl().getId())) {
                throw new ValidationException(null, null, "cscollateral/replaceLoanValidation2");
            }

        }
        //deny when trying to merge mpl to not-mpl whether
        // the target has parent or it has been assigned to a parent in given modeling
        if (source.isMultiPurposeLine() && !target.isMultiPurposeLine() && (target.getMpl() != null
                || !changeItemManager.getConnectedLoanMplChangeItem(target, modelingEntity).isEmpty())) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation9");
        }

        //deny when trying to merge not-mpl with parent to a mpl
        if (!source.isMultiPurposeLine() && source.getMpl() != null && target.isMultiPurposeLine()) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation9");
        }

        //cannot replace two connected mpl
        if (source.isMultiPurposeLine() &&
                doesLoansConnectedToCollateral(Sets.newHashSet(source), modelingEntity, false) &&
                target.isMultiPurposeLine() &&
                hasMplLoanWhichConnectedToCollateral(target, modelingEntity, true)) {
            throw new ValidationException(null, null,
                    "cscollateral/replaceLoanValidation6");
        }

        // Rejects an MPL source whose real children have links when the target, counting the
        // modeling's items, is linked as well.
        if (source.isMultiPurposeLine() &&
                hasMplLoanWhichConnectedToCollateral(source, modelingEntity, false) &&
                doesLoansConnectedToCollateral(Sets.newHashSet(target), modelingEntity, true)) {
            throw new ValidationException(null, null,
                    "cscollateral/replaceLoanValidation7");
        }

        //gets loan-mpl relations for target and source
        List<LoanMplChangeItem> targetLoanMplChangeItems = new ArrayList<LoanMplChangeItem>(
                changeItemManager.getConnectedLoanMplChangeItem(target, modelingEntity));
        List<LoanMplChangeItem> sourceLoanMplChangeItems = new ArrayList<LoanMplChangeItem>(
                changeItemManager.getConnectedLoanMplChangeItem(source, modelingEntity));

        //find parent mpl of target in given modeling
        BasicLoan targetMpl = target.getMpl();
        if (targetMpl == null) {
            for (LoanMplChangeItem loanMplChangeItem : targetLoanMplChangeItems) {
                if (loanMplChangeItem.getChangeType().equals("created")) {
                    targetMpl = loanMplChangeItem.getMpl();
                }
            }
        }

        //IF target has a parent connected to collateral and source has no parent
        //and source is a loan that already connected to collateral
        //then reject.
        if (!source.isMultiPurposeLine() && source.getMpl() == null &&
                doesLoansConnectedToCollateral(Sets.newHashSet(source), modelingEntity, false) &&
                !target.isMultiPurposeLine() && targetMpl != null &&
                doesLoansConnectedToCollateral(Sets.newHashSet(targetMpl), modelingEntity, true)) {
            throw new ValidationException(null, null,
                    "cscollateral/replaceLoanValidation8");
        }

        //if the parent of source and the target are both connected to collaterals
        //then reject.
        if (!source.isMultiPurposeLine() && source.getMpl() != null &&
                doesLoansConnectedToCollateral(Sets.newHashSet(source.getMpl()), modelingEntity, false) &&
                !target.isMultiPurposeLine() &&
                doesLoansConnectedToCollateral(Sets.newHashSet(target), modelingEntity, true)) {
            throw new ValidationException(null, null,
                    "cscollateral/replaceLoanValidation10");
        }


        //target details is copied to source under selected modeling
        Set<LoanChangeItem> targetLoanChangeItems = getSelectedLoanChangeItems(
                target.getLoanChangeItems(), modelingEntity.getId());
        Set<RelationChangeItem> targetRelationChangeItems = target.getRelationChangeItems();
        Set<LoanCollateralLink> targetLoanCollateralLinks = target.getLoanCollateralLinks();

        // Snapshots of the source's own items and links, taken before the target's relation items
        // are reassigned to the source, so the deletion loop near the end removes only the
        // source's original relation items.
        Set<RelationChangeItem> sourceRelationChangeItems = new HashSet<>(source.getRelationChangeItems());
        Set<LoanCollateralLink> sourceLoanCollateralLinks = new HashSet<>(source.getLoanCollateralLinks());


        //<Collateral.id, Collateral>
        Map<Long, Collateral> sourceCollateralsById = new HashMap<>();
        //<Asset.id, Asset>
        Map<Long, CollateralAsset> sourceAssetsById = new HashMap<>();

        // Indexes the source's linked collaterals and their assets by id, so the target's links
        // can be checked for overlap.
        for (LoanCollateralLink sourceLoanCollateralLink : sourceLoanCollateralLinks) {
            sourceCollateralsById.put(sourceLoanCollateralLink.getCollateral().getId(), sourceLoanCollateralLink.getCollateral());
            sourceAssetsById.put(sourceLoanCollateralLink.getCollateral().getCollateralAsset().getId(), sourceLoanCollateralLink.getCollateral().getCollateralAsset());
        }


        boolean targetHasConnectionToSameCollateral = false;
        boolean targetHasConnectionToSameAsset = false;
        boolean differentSyndicatePercentage = false;
        BigDecimal syndicatePercentage = null;

        // Stops at the first conflict: a collateral shared with the source, a syndicate percentage
        // that differs from the first one seen, or an asset shared with the source. The
        // percentages are compared with compareTo, so 30 and 30.00 agree while 30 and 40 differ.
        for (LoanCollateralLink targetLoanCollateralLink : targetLoanCollateralLinks) {
            Collateral collateral = targetLoanCollateralLink.getCollateral();
            if (sourceCollateralsById.get(collateral.getId()) != null) {
                targetHasConnectionToSameCollateral = true;
                break;
            }

            if (collateral.getSyndicateCSPercentage() != null) {
                if (syndicatePercentage == null) {
                    syndicatePercentage = collateral.getSyndicateCSPercentage();
                } else if (collateral.getSyndicateCSPercentage() != null &&
                        syndicatePercentage.compareTo(collateral.getSyndicateCSPercentage()) != 0) {
                    differentSyndicatePercentage = true;
                    break;
                }
            }

            if (sourceAssetsById.get(collateral.getCollateralAsset().getId()) != null) {
                targetHasConnectionToSameAsset = true;
                break;
            }

            // A "preactivated" collateral on a target link is set to "activated", but only for
            // links reached before any conflict stops the loop.
            if ("preactivated".equals(collateral.getState())) {
                collateral.setState("activated");
                save(collateral, executionContext);
            }
        }

        // If the real links raised no conflict, the same three checks run over the target's
        // relation change items of this modeling.
        if (!targetHasConnectionToSameCollateral && !targetHasConnectionToSameAsset && !differentSyndicatePercentage) {
            for (RelationChangeItem targetRelationChangeItem : targetRelationChangeItems) {
                if (targetRelationChangeItem.getModel().getId().equals(modelingEntity.getId())) {
                    if (sourceCollateralsById.get(targetRelationChangeItem.getCollateral().getId()) != null) {
                        targetHasConnectionToSameCollateral = true;
                        break;
                    }

                    if (sourceAssetsById.get(targetRelationChangeItem.getCollateral().getCollateralAsset().getId()) != null) {
                        targetHasConnectionToSameAsset = true;
                        break;
                    }
                    if (syndicatePercentage == null) {
                        syndicatePercentage = targetRelationChangeItem.getCollateral().getSyndicateCSPercentage();
                    } else if (targetRelationChangeItem.getCollateral().getSyndicateCSPercentage() != null &&
                            syndicatePercentage.compareTo(targetRelationChangeItem.getCollateral().getSyndicateCSPercentage()) != 0) {
                        differentSyndicatePercentage = true;
                        break;
                    }


                }
            }
        }


        // When conflicts exist, a shared collateral is reported first, then a shared asset, then
        // differing syndicate percentages.
        if (targetHasConnectionToSameCollateral) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation3");
        }

        if (targetHasConnectionToSameAsset) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation4");
        }

        if (differentSyndicatePercentage) {
            throw new ValidationException(null, null, "cscollateral/replaceLoanValidation5");
        }

        // For two MPLs: if the source is attached to this modeling by a ModelingLoanRelation, its
        // virtual children are deleted.
        if (source.isMultiPurposeLine() && target.isMultiPurposeLine()) {
            //if source under this modeling
            TypedQuery<Long> query = getEntityManager().createQuery(
                    "select count(rel.id) from ModelingLoanRelation rel " +
                            "where rel.loan = :loan and rel.modelingEntity = :model", Long.class);
            query.setParameter("loan", source);
            query.setParameter("model", modelingEntity);
            if (query.getSingleResult() > 0) {
                deleteMplVirtualChilds(sourceLoanMplChangeItems, executionContext);
            }

            //if target is virtual and connected to collaterals then delete target mpl childs
            if (target.isVirtual() &&
                    doesLoansConnectedToCollateral(Sets.newHashSet(target), modelingEntity, true)) {
                deleteMplVirtualChilds(targetLoanMplChangeItems, executionContext);
            }
            // just assign the change items to the source mpl
            else {
                for (LoanMplChangeItem loanMplChangeItem : targetLoanMplChangeItems) {
                    loanMplChangeItem.setMpl((MultiPurposeLine) source);
                    save(loanMplChangeItem, executionContext);
                }

                for (BasicLoan basicLoan : target.getLoans()) {
                    basicLoan.setMpl(source);
                    save(basicLoan, executionContext);
                }
            }
        }

        getCrudManager().getEntityManager().flush();

        //reassign the relation change items of the modeling to source
        for (RelationChangeItem relationChangeItem : targetRelationChangeItems) {
            if (relationChangeItem.getModel().getId().equals(modelingEntity.getId())) {
                relationChangeItem.setBasicLoan(source);
                save(relationChangeItem, executionContext);
            }
        }

        // All real links of the target move, not only those relevant to this modeling, with the
        // same split, move and join sequence and the same flushes and refreshes as in replaceLoan.
        for (LoanCollateralLink loanCollateralLink : targetLoanCollateralLinks) {
            Collateral collateral = loanCollateralLink.getCollateral();

            refresh(target);
            refresh(collateral);

            allocationClusterManager.updateClusterOnSplit(target, collateral);
            getCrudManager().getEntityManager().flush();

            refresh(loanCollateralLink);
            refresh(target);
            refresh(collateral);

            loanCollateralLink.setLoan(source);
            save(loanCollateralLink, executionContext);

            getCrudManager().getEntityManager().flush();
            refresh(loanCollateralLink);
            refresh(collateral);
            refresh(loanCollateralLink.getLoan());

            allocationClusterManager.updateClusterOnJoin(loanCollateralLink);
            getCrudManager().getEntityManager().flush();
            refresh(loanCollateralLink.getLoan());
            refresh(collateral);
            refresh(loanCollateralLink);

        }

        getCrudManager().getEntityManager().flush();

        //reassign the loan change items of the modeling to source
        for (LoanChangeItem loanChangeItem : targetLoanChangeItems) {
            if (loanChangeItem.getModel().getId().equals(modelingEntity.getId())) {
                if (loanChangeItem.getChangeType().equals("new")) {
                    loanChangeItem.setChangeType("selectedLoan");
                }
                loanChangeItem.setLoan(source);
                save(loanChangeItem, executionContext);
            }

        }

        // The source's relation change items from before the move are deleted for this modeling,
        // so only the target's planned connections remain on the source.
        for (RelationChangeItem relationChangeItem : sourceRelationChangeItems) {
            if (relationChangeItem.getModel().getId().equals(modelingEntity.getId())) {
                delete(relationChangeItem, executionContext);
            }
        }

        if (!StringUtils.isEmpty(target.getLoanAgreementNumber())) {
            source.setLoanAgreementNumber(target.getLoanAgreementNumber());
        }

        save(source, executionContext);

        // The virtual flag was captured before any change, and the target is reloaded after clear
        // so its notifications can be handed to the source before it is deleted.
        getEntityManager().flush();
        getEntityManager().clear();
        target = find(BasicLoan.class, target.getId());
        if (isTargetVirtualLoan) {
            for (TaskNotification taskNotification : target.getNotifications()) {
                taskNotification.setLoan(source);
            }
            delete(target, executionContext);
        }

        // The modeling is activated before the context is cleared, and its connected elements are
        // updated on a fresh persistence context.
        getEntityManager().flush();
        modelingManager.activateModel(modelingEntity, executionContext);
        getEntityManager().clear();
        modelingManager.updateConnectedElement(modelingEntity, executionContext);

    }

    /**
     * Deletes only virtual children; their LoanMplChangeItems are not deleted here.
     */
    private void deleteMplVirtualChilds(List<LoanMplChangeItem> loanMplChangeItems, MethodExecutionContext executionContext) {
        for (LoanMplChangeItem loanMplChangeItem : loanMplChangeItems) {
            BasicLoan childLoan = loanMplChangeItem.getChildLoan();
            //Only virtual loans should be deleted
            if (childLoan.isVirtual()) {
                delete(childLoan, executionContext);
            }
        }
    }

    /**
     * Filters to the given modeling and to the change types "selectedLoan", "new" and "added";
     * others such as "deleted" are left out.
     */
    private Set<LoanChangeItem> getSelectedLoanChangeItems(Set<LoanChangeItem> loanChangeItems, Long modelingEntityId) {
        Set<LoanChangeItem> result = new HashSet<>();
        for (LoanChangeItem loanChangeItem : loanChangeItems) {
            if (loanChangeItem.getModel().getId().equals(modelingEntityId) &&
                    ("selectedLoan".equals(loanChangeItem.getChangeType())
                            || "new".equals(loanChangeItem.getChangeType())
                            || "added".equals(loanChangeItem.getChangeType()))) {
                result.add(loanChangeItem);
            }
        }
        return result;
    }

    /**
     * Searches a loan in other systems by evidence number,
     * and sets its attributes to actual BE result. Then updates client role.
     *
     * @param loanNumber        evidence number of the loan
     * @param modelingEntity    modeling that the loan should be connected to
     * @param defaultMainDebtor main debtor of a new loan if the returned BE result does not contain client
     */
    public BasicLoan searchLoanInBackend(String loanNumber, ModelingEntity modelingEntity,
                                         Partner defaultMainDebtor, MethodExecutionContext executionContext) {
        // A null or empty number is rejected before any service call, and the number is trimmed
        // before use.
        if (StringUtils.isEmpty(loanNumber)) {
            throw new ValidationException(null, null, "cscollateral/searchLoanInBackendEmpty");
        }

        loanNumber = loanNumber.trim();

        FullProductInstancePartyRelation result = null;
        try {
            result = colmanCgpServiceWrapper.convertGetProductInstancePosition(loanNumber);
        } catch (WebServiceException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (ColmanCgpServiceFault e) {
            LOGGER.error("Error", e);
            return null;
        }

        // The product instance must carry either its own agreement or a master agreement; the
        // conversion reads each field from the agreement first and falls back to the master.
        if (result != null && result.getProductInstance() != null
        ) {
            FinancialProductAgreement agreement = result.getProductInstance().getAgreement();
            FinancialProductAgreement masterAgreement = result.getProductInstance().getMaster() != null ? result.getProductInstance().getMaster().getAgreement() : null;
            if (agreement == null && masterAgreement == null) {
                throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
            }

            return convertFullProductInstancePartyRelationToBasicLoan(result, loanNumber, modelingEntity, defaultMainDebtor, executionContext);
        }
        throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public BasicLoan searchLoanInBackendForCPS(String loanNumber, ModelingEntity modelingEntity, Partner defaultMainDebtor, MethodExecutionContext executionContext) {
        loanNumber = loanNumber.trim();

        FullProductInstancePartyRelation result = null;
        try {
            result = colmanCgpServiceWrapper.convertGetProductInstancePosition(loanNumber);
        } catch (ColmanCgpServiceFault e) {
            LOGGER.error("Error", e);
            throw new WebServiceException(null, null);
        }

        if (result != null && result.getProductInstance() != null
        ) {
            FinancialProductAgreement agreement = result.getProductInstance().getAgreement();
            FinancialProductAgreement masterAgreement = result.getProductInstance().getMaster() != null ? result.getProductInstance().getMaster().getAgreement() : null;
            if (agreement == null && masterAgreement == null) {
                throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
            }

            return convertFullProductInstancePartyRelationToBasicLoan(result, loanNumber, modelingEntity, defaultMainDebtor, executionContext);
        }
        throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
    }


    /**
     * Builds or updates the loan from the backend data: choose the loan number, obtain a
     * rule-created or existing loan, set the main debtor, map amounts, currency and subtype
     * fields, fire the product code and refresh rules, then save through the modeling-aware save.
     */
    private BasicLoan convertFullProductInstancePartyRelationToBasicLoan(FullProductInstancePartyRelation result,
                                                                         String loanNumber,
                                                                         ModelingEntity modelingEntity,
                                                                         Partner defaultMainDebtor,
                                                                         MethodExecutionContext executionContext) {

        FinancialProductAgreement agreement = result.getProductInstance().getAgreement();
        FinancialProductAgreement masterAgreement = result.getProductInstance().getMaster() != null ? result.getProductInstance().getMaster().getAgreement() : null;
        universalLanguageManager.getSystemDefaultLanguage();

        ExtendedProductInstance productInstance = result.getProductInstance();

        // The backend evidence number, when non-empty, replaces the number the user searched with.
        loanNumber = StringUtils.isNotEmpty(productInstance.getEvidenceNumber()) ?
                productInstance.getEvidenceNumber() : loanNumber;

        // The creation rule reads the loan number, product id and backend product id from these
        // custom variables.
        RuleFiringContextImpl ruleContext = new RuleFiringContextImpl(executionContext.getUserId());

        Map<String, Object> customVariables = Maps.newHashMap();
        customVariables.put("loanNumber", productInstance
                .getEvidenceNumber());
        customVariables.put("type", result.getProductInstance().getProduct() != null ? productInstance
                .getProduct().getProductId() : null);
        customVariables.put("purposeLoan", productInstance
                .getBeProduct() != null ? productInstance
                .getBeProduct().getBackendProductId() : null);
        ruleContext.setCustomVariables(customVariables);

        BasicLoan tempBasicLoan = new BasicLoan();
        tempBasicLoan.setBusinessEntityDescriptorId("cscollateral/"
                + tempBasicLoan.getClass().getSimpleName());

        tempBasicLoan = (BasicLoan) ruleExecutor.fireRule("CreateBasicLoanRule", tempBasicLoan, ruleContext);

        BasicLoan basicLoanFromRule = tempBasicLoan.getCreatedLoan();

        boolean isSB = productInstance.getSystemId() != null
                && productInstance.getSystemId().equals("SB");

        // For system id "SB" the loan number is the prefix padded to 6 plus the account number
        // padded to 10. For example, prefix "19" and number "123456" give "0000190000123456"; a
        // missing prefix leaves only the 10 digits, and a missing number is reported as not found.
        if (isSB) { //loanNumber construction in case systemId is SB

            String loanPrefix;
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountPrefix() != null) {
                loanPrefix = padding(agreement.getAccountPosition().getAccountPrefix(), '0', 6);

            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountPrefix() != null) {
                loanPrefix = padding(masterAgreement.getAccountPosition().getAccountPrefix(), '0', 6);
            } else {
                loanPrefix = "";
            }

            String loanSuffix;
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountNumber() != null) {
                loanSuffix = padding(agreement.getAccountPosition().getAccountNumber(), '0', 10);
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountNumber() != null) {
                loanSuffix = padding(masterAgreement.getAccountPosition().getAccountNumber(), '0', 10);
            } else {
                throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
            }
            StringBuffer loanTemp = new StringBuffer("");
            loanTemp.append(loanPrefix).append(loanSuffix);
            loanNumber = loanTemp.toString();
        }


        // An existing loan with this number is updated in place; only when none exists is the
        // rule-created instance used.
        BasicLoan basicLoanFromDb = findLoanByEvidenceNumber(loanNumber, BasicLoan.class);

        BasicLoan basicLoan = basicLoanFromDb != null ? basicLoanFromDb : basicLoanFromRule;
        basicLoan.setBusinessEntityDescriptorId("cscollateral/" + basicLoan.getClass().getSimpleName());

        // A client cluid from the backend that resolves to a partner always gets a new main debtor
        // role of type "LOAMD". An unknown cluid is an error only for a new loan, and an existing
        // loan keeps its current debtor.
        if (result.getClient() != null && result.getClient().getCluid() != null) {
            String cluid = result.getClient().getCluid();
            Partner partner = partnerManager.getPartner(cluid);
            if (partner != null) {

                PartnerLoanRole mainDebtor = new PartnerLoanRole();
                EntityUtil.setBaseFields(mainDebtor);
                mainDebtor.setPartner(partner);
                mainDebtor.setPartnerDescription(partner.getDescription());
                mainDebtor.setPartnerRoleType("LOAMD");
                basicLoan.setMainDebtor(mainDebtor);
                descriptionManager.calculateDescription(mainDebtor);
                save(mainDebtor, executionContext);

            } else if (basicLoan.getId() == null) {
                throw new ValidationException(null, null, "cscollateral/specifiedCLUIDcannotFound", cluid);
            }
        } else if (basicLoan.getId() == null) {
            if (defaultMainDebtor == null) {
                throw new ValidationException(null, null, "cscollateral/noClientSpecified");
            } else {
                PartnerLoanRole mainDebtor = new PartnerLoanRole();
                EntityUtil.setBaseFields(mainDebtor);
                mainDebtor.setPartner(defaultMainDebtor);
                mainDebtor.setPartnerDescription(defaultMainDebtor.getDescription());
                mainDebtor.setPartnerRoleType("LOAMD");
                basicLoan.setMainDebtor(mainDebtor);
                descriptionManager.calculateDescription(mainDebtor);
                save(mainDebtor, executionContext);
            }
        }

        basicLoan.setLoanNumber(loanNumber);
        basicLoan.setMaturityDate(ConverterUtil.toDate(productInstance.getMaturityDate()));
        basicLoan.setSourceSystemId(productInstance.getSystemId());
        basicLoan.setType(productInstance.getProduct() != null ? productInstance.getProduct().getProductId() : null);
        basicLoan.setTypeDesc(productInstance .getBeProduct() != null ? productInstance.getBeProduct().getBackendProductId() : null);

        // Modelled limits are cleared, so values from earlier modeling do not survive a backend
        // refresh.
        basicLoan.setModelledLimit(null);
        basicLoan.setModelledLimitBccy(null);

        // The account balance is mapped by system: for "SB" it sets the risk value and
        // balance-sheet outstanding, otherwise the current limit and the risk value. The loan
        // amount below then overrides the current limit, and for "SB" also the risk value.
        if (agreement != null && agreement.getAccountPosition() != null
                && agreement.getAccountPosition().getAccountBalance() != null) {
            if (!isSB) {
                basicLoan.setCurrentLimit(agreement.getAccountPosition().getAccountBalance());
            }
            basicLoan.setRiskValue(agreement.getAccountPosition().getAccountBalance());
            if (isSB) {
                basicLoan.setBsOutstandingPlusOffBall(agreement.getAccountPosition().getAccountBalance());
            }
        } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                && masterAgreement.getAccountPosition().getAccountBalance() != null) {
            if (!isSB) {
                basicLoan.setCurrentLimit(masterAgreement.getAccountPosition().getAccountBalance());
            }
            basicLoan.setRiskValue(masterAgreement.getAccountPosition().getAccountBalance());
            if (isSB) {
                basicLoan.setBsOutstandingPlusOffBall(masterAgreement.getAccountPosition().getAccountBalance());
            }
        } else {
            if (!isSB) {
                basicLoan.setCurrentLimit(null);
            }
            basicLoan.setRiskValue(null);
            basicLoan.setBsOutstandingPlusOffBall(null);
        }
        if (agreement != null && agreement.getAccountPosition() != null
                && agreement.getAccountPosition().getAccountCurrency() != null) {
            basicLoan.setCurrency(agreement.getAccountPosition().getAccountCurrency());
        } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                && masterAgreement.getAccountPosition().getAccountCurrency() != null) {
            basicLoan.setCurrency(masterAgreement.getAccountPosition().getAccountCurrency());
        } else {
            basicLoan.setCurrency(null);
        }
        // A loan without a currency from either agreement is treated as not found.
        if (basicLoan.getCurrency() == null) {
            throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
        }
        // Example: an "SB" loan with balance 100 and loan amount 150 ends with outstanding 100 and
        // both current limit and risk value 150, before any Loan-specific override below.
        if (agreement != null && agreement.getLoanAgreement() != null
                && agreement.getLoanAgreement().getLoanAmount() != null) {
            basicLoan.setCurrentLimit(agreement.getLoanAgreement().getLoanAmount());
            if (isSB) {
                basicLoan.setRiskValue(agreement.getLoanAgreement().getLoanAmount());
            }
        } else if (masterAgreement != null && masterAgreement.getLoanAgreement() != null
                && masterAgreement.getLoanAgreement().getLoanAmount() != null) {
            basicLoan.setCurrentLimit(masterAgreement.getLoanAgreement().getLoanAmount());
            if (isSB) {
                basicLoan.setRiskValue(masterAgreement.getLoanAgreement().getLoanAmount());
            }
        } else {
            basicLoan.setCurrentLimit(null);
            if (isSB) {
                basicLoan.setRiskValue(null);
            }
        }
        // Overdrafts take the flexible flag, prefix and padded suffix, and use the balance as
        // ledger balance; a missing account number or balance is reported as not found.
        if (basicLoan instanceof Overdraft) {
            if (agreement != null && agreement.getLoanAgreement() != null
                    && agreement.getLoanAgreement().isOverdraftFlexibleIndex() != null) {
                ((Overdraft) basicLoan).setFlexibleOverdraft(agreement.getLoanAgreement().isOverdraftFlexibleIndex());
            } else if (masterAgreement != null && masterAgreement.getLoanAgreement() != null
                    && masterAgreement.getLoanAgreement().isOverdraftFlexibleIndex() != null) {
                ((Overdraft) basicLoan).setFlexibleOverdraft(masterAgreement.getLoanAgreement().isOverdraftFlexibleIndex());
            } else {
                ((Overdraft) basicLoan).setFlexibleOverdraft(null);
            }
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountPrefix() != null) {
                String loanPrefix = padding(agreement.getAccountPosition().getAccountPrefix(), '0', 6);
                ((Overdraft) basicLoan).setLoanPrefix(loanPrefix);
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountPrefix() != null) {
                String loanPrefix = padding(masterAgreement.getAccountPosition().getAccountPrefix(), '0', 6);
                ((Overdraft) basicLoan).setLoanPrefix(loanPrefix);
            } else {
                ((Overdraft) basicLoan).setLoanPrefix(null);
            }
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountNumber() != null) {
                String loanSuffix = padding(agreement.getAccountPosition().getAccountNumber(), '0', 10);
                ((Overdraft) basicLoan).setLoanSuffix(loanSuffix);
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountNumber() != null) {
                String loanSuffix = padding(masterAgreement.getAccountPosition().getAccountNumber(), '0', 10);
                ((Overdraft) basicLoan).setLoanSuffix(loanSuffix);
            } else {
                throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
            }
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountBalance() != null) {
                ((Overdraft) basicLoan).setLedgerBalance(agreement.getAccountPosition().getAccountBalance());
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountBalance() != null) {
                ((Overdraft) basicLoan).setLedgerBalance(masterAgreement.getAccountPosition().getAccountBalance());
            } else {
                throw new ValidationException(null, null, "cscollateral/searchLoanInBackendNotFound");
            }


            basicLoan.setStatus("V");
        } else if (basicLoan instanceof Loan) {
            ((Loan) basicLoan).setPurposeLoan(productInstance.getBeProduct() != null ? productInstance.getBeProduct().getBackendProductId() : null);


            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountPrefix() != null) {
                String loanPrefix = padding(agreement.getAccountPosition().getAccountPrefix(), '0', 6);
                ((Loan) basicLoan).setLoanPrefix(loanPrefix);
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountPrefix() != null) {
                String loanPrefix = padding(masterAgreement.getAccountPosition().getAccountPrefix(), '0', 6);
                ((Loan) basicLoan).setLoanPrefix(loanPrefix);
            } else {
                ((Loan) basicLoan).setLoanPrefix(null);
            }
            if (agreement != null && agreement.getAccountPosition() != null
                    && agreement.getAccountPosition().getAccountNumber() != null) {
                String loanSuffix = padding(agreement.getAccountPosition().getAccountNumber(), '0', 10);
                ((Loan) basicLoan).setLoanSuffix(loanSuffix);
            } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                    && masterAgreement.getAccountPosition().getAccountNumber() != null) {
                String loanSuffix = padding(masterAgreement.getAccountPosition().getAccountNumber(), '0', 10);
                ((Loan) basicLoan).setLoanSuffix(loanSuffix);
            } else {
                ((Loan) basicLoan).setLoanSuffix(null);
            }

            basicLoan.setStatus("1");
            ((Loan) basicLoan).setFlagLive(null);
            ((Loan) basicLoan).setDrawdownEnd(basicLoan.getMaturityDate() != null &&
                    basicLoan.getMaturityDate().before(batchManager.getSystemDate()));

            if (basicLoan instanceof BankGuaranteeLoan) {
                ((BankGuaranteeLoan) basicLoan).setGuaranteeStatus("1");
            }

            // For "SB" Loans the current limit is taken from the current loan balance, replacing
            // the earlier values, and the disposable balance becomes the drawable amount; missing
            // values give null.
            if (isSB) {
                if (agreement != null && agreement.getAccountPosition() != null
                        && agreement.getAccountPosition().getCurrentLoanBalance() != null) {
                    ((Loan) basicLoan).setCurrentLimit(agreement.getAccountPosition().getCurrentLoanBalance());
                } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                        && masterAgreement.getAccountPosition().getCurrentLoanBalance() != null) {
                    ((Loan) basicLoan).setCurrentLimit(masterAgreement.getAccountPosition().getCurrentLoanBalance());
                } else {
                    ((Loan) basicLoan).setCurrentLimit(null);
                }
                if (agreement != null && agreement.getAccountPosition() != null
                        && agreement.getAccountPosition().getAccountDisposableBalance() != null) {
                    ((Loan) basicLoan).setCanDraw(agreement.getAccountPosition().getAccountDisposableBalance());
                } else if (masterAgreement != null && masterAgreement.getAccountPosition() != null
                        && masterAgreement.getAccountPosition().getAccountDisposableBalance() != null) {
                    ((Loan) basicLoan).setCanDraw(masterAgreement.getAccountPosition().getAccountDisposableBalance());
                } else {
                    ((Loan) basicLoan).setCanDraw(null);
                }
            }
        } else if (basicLoan.isMultiPurposeLine()) {
            basicLoan.setStatus("V");
        } else if (basicLoan instanceof LetterOfCredit) {
            basicLoan.setStatus("V");
        }

        // A loan that was terminated has its collateral links removed by a bulk delete before it
        // is set active again.
        if (basicLoan.isTerminated()) {
            getCrudManager().executeUpdate("delete from LoanCollateralLink where loan = ?", new Object[]{basicLoan});
        }
        basicLoan.setState("active");
        if (basicLoan.isTerminated()) {
            getCrudManager().executeUpdate("delete from LoanCollateralLink where loan = ?", new Object[]{basicLoan});
        }
        basicLoan.setState("active");

        // The product code rule gets a fresh context carrying only the product and backend product
        // ids.
        ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);

        customVariables = Maps.newHashMap();
        customVariables.put("type", productInstance
                .getProduct() != null ? productInstance
                .getProduct().getProductId() : null);
        customVariables.put("purposeLoan", productInstance
                .getBeProduct() != null ? productInstance
                .getBeProduct().getBackendProductId() : null);
        ruleContext.setCustomVariables(customVariables);
        basicLoan = (BasicLoan) ruleExecutor.fireRule("ComputeLogicalProductCodeRule", basicLoan,
                ruleContext);

        // The refresh rule gets the modeling id, or null when there is no modeling, in a custom
        // variable map created here if the factory supplied none.
        ruleContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        if (ruleContext.getCustomVariables() == null) {
            ruleContext.setCustomVariables(Maps.<String, Object>newHashMap());
        }
        ruleContext.getCustomVariables().put("modelingId", modelingEntity == null ? null : modelingEntity.getId());

        basicLoan = (BasicLoan) ruleExecutor.fireRule("refreshLoan", basicLoan,
                ruleContext);

        // Saved through the modeling-aware save, which also handles the cluster, the loan number
        // and change items. The approval state, virtual flag and description are set afterwards,
        // and the flush writes pending changes.
        basicLoan = save(basicLoan, modelingEntity, executionContext);
        basicLoan.setApprovalState("legal");
        basicLoan.setVirtual(false);
        descriptionManager.calculateDescription(basicLoan);
        getEntityManager().flush();

        return basicLoan;
    }

    /**
     * Left-pads to the given length; null or text already that long or longer is returned
     * unchanged. For example "123" padded with '0' to 6 becomes "000123".
     */
    private String padding(String text, char padChar, int length) {
        if (text != null && text.length() < length) {
            String pad = StringUtils.repeat(padChar, length - text.length());
            text = pad + text;
        }
        return text;
    }

    /**
     * The main debtor's client data is refreshed first if outdated; the employee is the primary
     * employee of the primary position in the partner's client servicing.
     */
    public CSEmployee getPrimaryPositionForMainDebtorClientServicing(BasicLoan loan, MethodExecutionContext methodExecutionContext) {
        Partner mainDebtor = getMainDebtorByLoan(loan);
        if (mainDebtor != null) {
            mainDebtor = partnerManager.loadOutdatedClientData(mainDebtor, methodExecutionContext);
        }
        return runJPQLQueryWithSingleResult("SELECT employee FROM Partner mainDebtorPartner " +
                "JOIN mainDebtorPartner.clientServicing clientServicing JOIN clientServicing.positions position " +
                "JOIN position.employees employee WHERE mainDebtorPartner=? AND position.primary=true AND employee.primary=true", CSEmployee.class, mainDebtor);
    }

    @Override
    public Partner getMainDebtorByLoan(BasicLoan loan) {
        return runJPQLQueryWithSingleResult("SELECT partner FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner partner WHERE loan=?", Partner.class, loan);
    }

    @Override
    public List<BasicLoan> getLoansToAssetNotEodMode(CollateralAsset collateralAsset) {
        boolean hasActiveCollateralToAsset = collateralAssetManager.hasActiveCollateralToAsset(collateralAsset);
        List<BasicLoan> loansToAsset = Lists.newArrayList();

        for (Collateral collateral : collateralAsset.getCollaterals()) {
            if (!"terminated".equals(collateral.getState()) && (!hasActiveCollateralToAsset
                    || "activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState()))) {
                for (BasicLoan basicLoan : collateralManager.findAllLoansForCollateral(collateral)) {
                    if (!"Terminated".equals(basicLoan.getState())) {
                        loansToAsset.add(basicLoan);
                    }
                }
            }
        }

        return loansToAsset;
    }

    /**
     * Sums the base-currency risk values of the partner's active main-debtor loans and converts
     * the total from the base currency into the requested one. An empty result gives ZERO without
     * conversion, and a null partner, partner id or empty currency gives null.
     */
    public BigDecimal getTotalExposureOfMainDebtor(Partner partner, String currency) {
        if (partner != null && partner.getId() != null && !StringUtils.isEmpty(currency)) {
            String jpql = "select SUM(loan.riskValueBCCY) from "
                    + PartnerLoanRole.class.getSimpleName() + " role "
                    + "inner join role.loanOfMainDebtor loan "
                    + "where role.partner.id = :partnerId "
                    + "and loan.state in :activatedLoanState "
                    + "group by loan.id";
            TypedQuery<BigDecimal> query = getEntityManager().createQuery(jpql, BigDecimal.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("activatedLoanState", "active");

            List<BigDecimal> results = query.getResultList();
            if (results.isEmpty()) {
                return BigDecimal.ZERO;
            }

            // the query sums per loan, the total exposure is the sum over all loans
            BigDecimal resultBCCY = BigDecimal.ZERO;
            for (BigDecimal loanRiskValue : results) {
                if (loanRiskValue != null) {
                    resultBCCY = resultBCCY.add(loanRiskValue);
                }
            }
            return RateHelper.getInstance().exchange(RateHelper.getInstance().getBaseCurrency(), currency, resultBCCY);
        }
        return null;
    }

    /**
     * Returns the partner's active main-debtor loans that have an activated collateral, either
     * through a real link or through a relation change item, sorted by loan number descending with
     * null numbers last.
     */
    public List<BasicLoan> getActiveLoansWithCollateralsOfMainDebtor(Partner partner) {
        if (partner != null && partner.getId() != null) {

            String jpql = "select distinct loan from "
                    + PartnerRole.class.getSimpleName() + " role "
                    + "inner join role.loanOfMainDebtor loan "
                    + "left join fetch loan.loanCollateralLinks links1 "
                    + "left join fetch links1.collateral coll1 "
                    + "left join fetch loan.relationChangeItems links2 "
                    + "left join fetch links2.collateral coll2 "
                    + "where role.partner.id = :partnerId "
                    + "and loan.state = :activatedLoanState "
                    + "and (coll1.state = :activatedCollateralState or coll2.state = :activatedCollateralState) ";

            TypedQuery<BasicLoan> query = getEntityManager().createQuery(jpql, BasicLoan.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("activatedLoanState", "active");
            query.setParameter("activatedCollateralState", Collateral.States.ACTIVATED.getText());

            List<BasicLoan> result = query.getResultList();
            result.sort(Comparator.comparing(BasicLoanGen::getLoanNumber,
                    Comparator.nullsLast(Comparator.reverseOrder())));

            // Touches valuations and type settings of each reached asset, so these lazy
            // associations are loaded before the loans leave this method.
            for (BasicLoan basicLoan : result) {
                for (LoanCollateralLink lcl : basicLoan.getLoanCollateralLinks()) {
                    if (lcl.getCollateral() != null && lcl.getCollateral().getCollateralAsset() != null) {
                        lcl.getCollateral().getCollateralAsset().getValuations().size();
                        lcl.getCollateral().getCollateralAsset().getCollateralTypeSettings().getId();
                    }
                }
                for (RelationChangeItem rci : basicLoan.getRelationChangeItems()) {
                    if (rci.getCollateral() != null && rci.getCollateral().getCollateralAsset() != null) {
                        rci.getCollateral().getCollateralAsset().getValuations().size();
                        rci.getCollateral().getCollateralAsset().getCollateralTypeSettings().getId();

                    }
                }

            }

            return result;
        }
        return null;
    }


    /**
     * Loans where the partner is main debtor, leaving out loans whose logical product code belongs
     * to the activated PDB codes, with the parent MPL fetched.
     */
    public List<BasicLoan> getMainDebtorsOfPartner(Long partnerId) {
        String jpql = "select distinct loan from "
                + PartnerLoanRole.class.getSimpleName() + " role "
                + "inner join role.loanOfMainDebtor loan "
                + "left join fetch loan.mpl mpl "
                + "where role.partner.id = :partnerId "
                + "and loan.logicalProductCode not in :activatedPDBLoans "
                + "order by loan.state asc";
        TypedQuery<BasicLoan> query = getEntityManager().createQuery(jpql, BasicLoan.class);
        query.setParameter("partnerId", partnerId);
        query.setParameter("activatedPDBLoans", modelingManager.getActivatedPDBProductCodes());
        List<BasicLoan> loans = query.getResultList();

        // Reorders by state as CREATED, then Terminated, then active: for example (CREATED,
        // Terminated) maps to -1 and (active, Terminated) to 1. The table covers only these three
        // states.
        Collections.sort(loans, new Comparator<BasicLoan>() {
            private Map<Pair<String, String>, Integer> lookupTable = new HashMap<>();

            {
                lookupTable.put(new Pair<>("Terminated", "Terminated"), 0);
                lookupTable.put(new Pair<>("CREATED", "CREATED"), 0);
                lookupTable.put(new Pair<>("active", "active"), 0);

                lookupTable.put(new Pair<>("CREATED", "Terminated"), -1);
                lookupTable.put(new Pair<>("active", "Terminated"), 1);

                lookupTable.put(new Pair<>("active", "CREATED"), 1);
                lookupTable.put(new Pair<>("Terminated", "CREATED"), 1);

                lookupTable.put(new Pair<>("Terminated", "active"), -1);
                lookupTable.put(new Pair<>("CREATED", "active"), -1);
            }

            @Override
            public int compare(BasicLoan o1, BasicLoan o2) {
                String state1 = o1.getState();
                String state2 = o2.getState();
                return lookupTable.get(new Pair<>(state1, state2));
            }
        });
        return loans;
    }

    @Override
    public String calculateApprovalState(BasicLoan loan) {
        String approvalState;
        if ("active".equals(loan.getState())) {
            approvalState = "legal";
        } else if ("Terminated".equals(loan.getState())) {
            approvalState = "legalTerminated";
        } else {
            List<Object[]> result = runSQLQuery("select m.state, count(m.id) from CMS_MODELING_ENTITY m join CMS_MODELING_ELEMENT_RELATION rel on rel.model_id = m.id where rel.LOAN_ID = ? GROUP BY m.state", loan.getId());
            Map<ModelingEntity.State, Long> stateCountMap = ApprovalStateUtil.transformResult(result);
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


    /**
     * Delegates the conversion to the shared rate helper without extra checks.
     */
    public BigDecimal exchange(BigDecimal currentLimit, String currency) {
        return RateHelper.getInstance().exchange(currentLimit, currency);
    }

    public Partner getLoanMainDebtorPartner(Long loanId) {
        String jpql = "select partner from BasicLoan loan "
                + "inner join loan.mainDebtor mainDebtor "
                + "inner join mainDebtor.partner partner "
                + "where loan.id = ?";

        Partner partner = runJPQLQueryWithSingleResult(jpql, Partner.class, loanId);

        return partner;
    }

    @Override
    public String calculateCurrentLimitApprovalState(BasicLoan basicLoan) {
        Long mainDebtorId = find(BasicLoan.class, basicLoan.getId()).getMainDebtor().getPartner().getId();
        List<Object[]> result = runSQLQuery("select m.state, count(m.id) from CMS_MODELING_ENTITY m " +
                "join CMS_MODELING_ELEMENT_RELATION rel " +
                "on rel.model_id = m.id where rel.LOAN_ID = ? and m.partner_id = ? GROUP BY m.state", basicLoan.getId(), mainDebtorId);
        String currentLimitApprovalState;
        Map<ModelingEntity.State, Long> stateCountMap = ApprovalStateUtil.transformResult(result);
        if (stateCountMap.get(ModelingEntity.State.approved) > 0) {
            currentLimitApprovalState = "approved";
        } else if (stateCountMap.get(ModelingEntity.State.proposed) > 0) {
            currentLimitApprovalState = "proposed";
        } else if (stateCountMap.get(ModelingEntity.State.CREATED) > 0) {
            currentLimitApprovalState = "new";
        } else {
            currentLimitApprovalState = "legal";
        }

        return currentLimitApprovalState;
    }
    
    public MultiPurposeLine getMplParent(BasicLoan loan, ModelingEntity modelingEntity) {
        // An MPL never has a parent, so null is returned at once.
        if (loan.isMultiPurposeLine()) {
            return null;
        }

        BasicLoan basicLoan = find(BasicLoan.class, loan.getId());
        MultiPurposeLine multiPurposeLine = null;

        // A real, non-terminated parent counts unless this modeling has a "deleted" loan-MPL item
        // for it; without a usable real parent, the parent assigned by the modeling's change items
        // is returned.
        if (basicLoan.getMpl() != null && !basicLoan.getMpl().isTerminated()) {
            multiPurposeLine = find(MultiPurposeLine.class, basicLoan.getMpl().getId());
            if (changeItemManager.getConnectedLoanMplChangeItem(loan, multiPurposeLine, modelingEntity, "deleted") != null) {
                multiPurposeLine = null;
            }
        } else {
            multiPurposeLine = changeItemManager.getParentLoan(basicLoan, modelingEntity);
        }

        return multiPurposeLine;
    }

    public List<RealizationRevenue> getRealizationRevenues(BasicLoan basicLoan) {
        // Loads revenues with split, partner, loan and asset fetched, so they can be read without
        // further lazy loading.
        final String jpql = "SELECT realizationRevenue FROM " + RealizationRevenue.class.getSimpleName() + " "
                + "realizationRevenue LEFT JOIN FETCH realizationRevenue.mainLoanSplit "
                + "mainLoanSplit LEFT JOIN FETCH realizationRevenue.partner partner "
                + "LEFT JOIN FETCH realizationRevenue.loan loan "
                + "LEFT JOIN FETCH realizationRevenue.asset asset "
                + "LEFT JOIN FETCH mainLoanSplit.partner partner "
                + "LEFT JOIN FETCH mainLoanSplit.loan loan "
                + "LEFT JOIN FETCH mainLoanSplit.asset asset "
                + "WHERE realizationRevenue.loan=:loan";
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("loan", basicLoan);
        final List<RealizationRevenue> realizationRevenues = runJPQLQuery(jpql, RealizationRevenue.class, params);
        return realizationRevenues;
    }

    public List<DCRealizationRevenue> getDcRealizationRevenues(DCLoan basicLoan) {
        // Same fetch pattern as getRealizationRevenues, for the DC revenue entity and loan type.
        final String jpql = "SELECT realizationRevenue FROM " + DCRealizationRevenue.class.getSimpleName() + " "
                + "realizationRevenue LEFT JOIN FETCH realizationRevenue.mainLoanSplit "
                + "mainLoanSplit LEFT JOIN FETCH realizationRevenue.partner partner "
                + "LEFT JOIN FETCH realizationRevenue.loan loan "
                + "LEFT JOIN FETCH realizationRevenue.asset asset "
                + "LEFT JOIN FETCH mainLoanSplit.partner partner "
                + "LEFT JOIN FETCH mainLoanSplit.loan loan "
                + "LEFT JOIN FETCH mainLoanSplit.asset asset "
                + "WHERE realizationRevenue.loan=:loan";
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("loan", basicLoan);
        final List<DCRealizationRevenue> realizationRevenues = runJPQLQuery(jpql, DCRealizationRevenue.class, params);
        return realizationRevenues;
    }

    public Set<BasicLoan> findAllActiveLoanByCollateralAsset(CollateralAsset asset) {
        // Collects active loans linked to non-terminated collaterals of the asset: real links that
        // no "deleted" relation item cancels, plus "created" relation items. The set merges loans
        // found both ways.
        TypedQuery<BasicLoan> loansFromLinkQuery = getEntityManager().createQuery(
                "select link.loan from LoanCollateralLink link where link.collateral.state != :collateralState and link.loan.state = :loanState"
                        + " and link.collateral.collateralAsset = :asset and not exists (select 1 from RelationChangeItem r where r.changeType = :deleteChangeType and r.basicLoan = link.loan and r.collateral = link.collateral)",
                BasicLoan.class);

        TypedQuery<BasicLoan> loansFromChangeItemQuery = getEntityManager().createQuery(
                "select link.basicLoan from RelationChangeItem link where link.collateral.state != :collateralState and link.basicLoan.state = :loanState"
                        + " and link.collateral.collateralAsset = :asset and link.changeType = :changeType",
                BasicLoan.class);

        loansFromLinkQuery.setParameter("asset", asset);
        loansFromLinkQuery.setParameter("collateralState", Collateral.States.TERMINATED.getText());
        loansFromLinkQuery.setParameter("loanState", "active");
        loansFromLinkQuery.setParameter("deleteChangeType", "deleted");

        loansFromChangeItemQuery.setParameter("collateralState", Collateral.States.TERMINATED.getText());
        loansFromChangeItemQuery.setParameter("asset", asset);
        loansFromChangeItemQuery.setParameter("loanState", "active");
        loansFromChangeItemQuery.setParameter("changeType", "created");

        List<BasicLoan> resultList = loansFromLinkQuery.getResultList();

        resultList.addAll(loansFromChangeItemQuery.getResultList());

        return Sets.newHashSet(resultList);
    }

    /**
     * Returns all loan related to a modeling.
     */
    public Iterable<BasicLoan> getAllLoans(ModelingEntity modeling, Boolean showTerminated) {

        // Loans attached to the modeling by ModelingLoanRelation, with main debtor and partner
        // fetched; terminated loans are left out unless showTerminated is true.
        TypedQuery<BasicLoan> query = getEntityManager().createQuery("select r.loan from " + ModelingLoanRelation
                .class.getSimpleName() + " r "
                + " left join r.loan l "
                + " left join fetch l.mainDebtor mdb "
                + " left join fetch mdb.partner "
                + " where r.modelingEntity = :modeling "
                + " " + (showTerminated ? "" : " and r.loan.state <> 'Terminated'"), BasicLoan.class);
        query.setParameter("modeling", modeling);
        Iterable<BasicLoan> result = query.getResultList();

        return result;
    }

    @Override
    public <E extends CSDynamicBaseEntity> List<E> fetchAllEntities(Class<E> clazz) {

        // The entity name comes from the class's simple name, so this returns every row of that
        // entity type.
        TypedQuery<E> query = getEntityManager().createQuery("select loan from " + clazz.getSimpleName() + " loan", clazz);
        return query.getResultList();
    }

    @Override
    public List<BasicLoan> findLoansByStageIds(List<BigDecimal> stageIds) {
        List<BasicLoan> result = new LinkedList<>();
        if (stageIds == null || stageIds.size() == 0) {
            return result;
        }
        // The first query keeps loans whose stageMergeId belongs to a LoansAndGuaranteesStage row,
        // and the second those belonging to an MPLStage row; the results are appended in that
        // order, and a loan matching both appears twice.
        StringBuilder queryLoan = new StringBuilder("select loan from "
                + BasicLoan.class.getSimpleName()
                + " loan left join fetch loan.loanCollateralLinks links "
                + "left join fetch links.collateral where loan.stageMergeId in (select lgs.id from "
                + LoansAndGuaranteesStage.class.getSimpleName() + " lgs) and loan.stageMergeId in :stageIds");
        
       TypedQuery<BasicLoan> typedQuery = getEntityManager().createQuery(queryLoan.toString(), BasicLoan.class); 
       typedQuery.setParameter("stageIds", stageIds);
       List<BasicLoan> loans = typedQuery.getResultList();
       if (CollectionUtils.isNotEmpty(loans)) {
           result.addAll(loans);
       }
       
       StringBuilder queryMpl = new StringBuilder("select loan from "
                + BasicLoan.class.getSimpleName()
                + " loan left join fetch loan.loanCollateralLinks links "
                + "left join fetch links.collateral where loan.stageMergeId in (select mpl.id from "
                + MPLStage.class.getSimpleName() + " mpl ) and loan.stageMergeId in :stageIds");
        
       TypedQuery<BasicLoan> typedQueryMpl = getEntityManager().createQuery(queryMpl.toString(), BasicLoan.class); 
       typedQueryMpl.setParameter("stageIds", stageIds);
       List<BasicLoan> mplLoans = typedQueryMpl.getResultList();
       if (CollectionUtils.isNotEmpty(mplLoans)) {
            result.addAll(mplLoans);
       }
       
       return result;
    }
    
    
    @Override
    public Date getNextReviewDate(BasicLoan basicLoan) {
        
        // When the whole chain from the loan to the client rating is already initialized, the date
        // is read without a query; a null link in the chain ends in the NullPointerException catch
        // and gives null.
        try { //if loan is already initialized, the accessors are called on that
            if (Hibernate.isInitialized(basicLoan)
                    && Hibernate.isInitialized(basicLoan.getMainDebtor()) 
                    && Hibernate.isInitialized(basicLoan.getMainDebtor().getPartner()) 
                    && Hibernate.isInitialized(basicLoan.getMainDebtor().getPartner().getFscsClientRating())) {
                return basicLoan.getMainDebtor().getPartner().getFscsClientRating().getNextReviewDate();
            }
        } catch (NullPointerException npe) {
            return null;
        }
        
        // Otherwise the left joins return a null date for a loan without a debtor, partner or
        // rating, instead of dropping the row.
        String jpql = "select clientRating.nextReviewDate from " + BasicLoan.class.getSimpleName()
                + " loan left join loan.mainDebtor debtor left join debtor.partner partner left join"
                + " partner.fscsClientRating clientRating where loan = :basicLoan"; 
                
        List<Date> result = new ArrayList<>();
        // Any query failure is swallowed and leaves the empty list, so the method returns null;
        // otherwise the first date is returned.
        try {
            TypedQuery<Date> query = getEntityManager().createQuery(jpql, Date.class);
            query.setParameter("basicLoan", basicLoan);
            result = query.getResultList();
        } catch (Exception e) {
        }
        
        return CollectionUtils.isEmpty(result) ? null : result.get(0);
    }
    
}
