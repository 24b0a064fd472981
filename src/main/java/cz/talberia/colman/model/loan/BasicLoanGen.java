/*
 * Holds the persisted columns and associations of a loan, plus in-memory working fields, as a
 * mapped superclass whose fields land in the table of the entity extending it, BasicLoan's
 * CMS_BASIC_LOAN. Every method is a plain getter or setter with no checks, so nulls, negative
 * amounts and mismatched amount pairs are stored as given. Plain columns and the owning references
 * (loanType, mainDebtor, mpl, actualResult, allocationCluster) are written by Hibernate; each Set
 * field is the inverse side of a mappedBy relation and is saved only through the other entity's
 * reference.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Fields of a loan product. */
@MappedSuperclass
public abstract class BasicLoanGen extends CSDynamicBaseEntity {

    /**
     * The value is kept constant, so Java serialization does not derive a new ID when members
     * change; a change that breaks compatibility needs this number changed by hand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * BasicLoan.getVisibleEntityId returns this as the loan's shown ID; 4000 is the declared
     * column length used when the schema is generated or validated.
     */
    @Column(name = "LOAN_NUMBER", length = 4000)
    private String loanNumber;

    @Column(name = "LOAN_NAME", length = 4000)
    private String loanName;

    @Column(name = "LOAN_AGREEMENT_NUMBER", length = 4000)
    private String loanAgreementNumber;

    /**
     * TIMESTAMP keeps both the date and the time of day; Date is mutable and the getter returns
     * the stored instance, so a caller that changes it changes the entity.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LOAN_AGREEMENT_DATE")
    private Date loanAgreementDate;

    @Column(name = "LOGICAL_PRODUCT_CODE", length = 4000)
    private String logicalProductCode;

    @Column(name = "TYPE", length = 4000)
    private String type;

    @Column(name = "TYPE_DESC", length = 4000)
    private String typeDesc;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * This is separate from the state that BasicLoan.isActive and isTerminated read through
     * getState(); setting status changes neither check.
     */
    @Column(name = "STATUS", length = 4000)
    private String status;

    @Column(name = "SOURCE_SYSTEM_ID", length = 4000)
    private String sourceSystemId;

    @Column(name = "APPROVAL_STATE", length = 4000)
    private String approvalState;

    @Column(name = "CURRENT_LIMIT_APPROVAL_STATE", length = 4000)
    private String currentLimitApprovalState;

    @Column(name = "CURRENCY", length = 4000)
    private String currency;

    /**
     * Each amount with a BCCY or Bccy twin is stored twice, and nothing here converts one into the
     * other, so both setters must be called when the amount changes; precision 38 with scale 10
     * allows up to 28 digits before the decimal point.
     */
    @Column(name = "CURRENT_LIMIT", precision = 38, scale = 10)
    private BigDecimal currentLimit;

    @Column(name = "CURRENT_LIMIT_BCCY", precision = 38, scale = 10)
    private BigDecimal currentLimitBCCY;

    @Column(name = "RISK_VALUE", precision = 38, scale = 10)
    private BigDecimal riskValue;

    @Column(name = "RISK_VALUE_BCCY", precision = 38, scale = 10)
    private BigDecimal riskValueBCCY;

    @Column(name = "MODELLED_LIMIT", precision = 38, scale = 10)
    private BigDecimal modelledLimit;

    /**
     * The name is spelled Bccy, unlike the other BCCY fields, so the bean property is
     * modelledLimitBccy and a lookup by the name modelledLimitBCCY will not find it.
     */
    @Column(name = "MODELLED_LIMIT_BCCY", precision = 38, scale = 10)
    private BigDecimal modelledLimitBccy;

    @Column(name = "BS_OUTSTANDING", precision = 38, scale = 10)
    private BigDecimal bsOutstanding;

    @Column(name = "BS_OUTSTANDING_BCCY", precision = 38, scale = 10)
    private BigDecimal bsOutstandingBCCY;

    @Column(name = "BS_OUTSTANDING_PLUS_OFF_BALL", precision = 38, scale = 10)
    private BigDecimal bsOutstandingPlusOffBall;

    @Column(name = "BS_OUTSTANDING_PLUS_OFF_BALL_BCCY", precision = 38, scale = 10)
    private BigDecimal bsOutstandingPlusOffBallBCCY;

    @Column(name = "PRINCIPLE", precision = 38, scale = 10)
    private BigDecimal principle;

    @Column(name = "PRINCIPLE_BCCY", precision = 38, scale = 10)
    private BigDecimal principleBCCY;

    @Column(name = "PRINCIPLE_AND_INTEREST", precision = 38, scale = 10)
    private BigDecimal principleAndInterest;

    @Column(name = "PRINCIPLE_AND_INTEREST_BCCY", precision = 38, scale = 10)
    private BigDecimal principleAndInterestBCCY;

    /**
     * Because the first two letters of getLGD's suffix are capitals, JavaBeans keeps the property
     * name as LGD rather than lowering it, so property lookups must use LGD, not lGD or lgd.
     */
    @Column(name = "LGD", precision = 38, scale = 10)
    private BigDecimal LGD;

    @Column(name = "LGD_C", precision = 38, scale = 10)
    private BigDecimal lgdC;

    @Column(name = "LGD_UC", precision = 38, scale = 10)
    private BigDecimal lgdUc;

    @Column(name = "MAIN_DEBTOR_PD", precision = 38, scale = 10)
    private BigDecimal mainDebtorPd;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MATURITY_DATE")
    private Date maturityDate;

    /**
     * BasicLoan.isTerminated does not read this date; it checks only the state string,
     * case-insensitively.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TERMINATION_DATE")
    private Date terminationDate;

    /**
     * This is a wrapper Long, so an empty column reads as null rather than 0, and a caller that
     * unboxes it must check for null first.
     */
    @Column(name = "TERMINATED_OVD")
    private Long terminatedOvd;

    @Column(name = "CRE_TIME")
    private Long creTime;

    /**
     * BigDecimal equality counts scale: 5 and 5.0000000000 are not equal under equals but compare
     * as 0 under compareTo, so compare IDs held here with compareTo.
     */
    @Column(name = "STAGE_MERGE_ID", precision = 38, scale = 10)
    private BigDecimal stageMergeId;

    @Column(name = "ACC_EXECUTIVE", length = 4000)
    private String accExecutive;

    @Column(name = "ACC_EXECUTIVE_NAME", length = 4000)
    private String accExecutiveName;

    /**
     * A Boolean has three states: null when the column is empty, plus true and false.
     */
    @Column(name = "ALLOCATION_PRIORITY")
    private Boolean allocationPriority;

    /**
     * This is a primitive boolean, so a new loan starts as false and the field can never hold
     * null, unlike allocationPriority.
     */
    @Column(name = "VIRTUAL_LOAN")
    private boolean virtual;

    @Column(name = "MODIFIED_IN_MODELING")
    private boolean modifiedInModeling;

    /**
     * This is plain text of up to 4000 characters; nothing in this class parses or checks the XML.
     */
    @Column(name = "AGGREGATED_ATTRIBUTES_XML", length = 4000)
    private String aggregatedAttributesXml;

    /**
     * Because the fetch is LAZY, the referenced row is loaded on first access, which needs the
     * Hibernate session that loaded this loan to still be open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_TYPE_ID")
    private LoanType loanType;

    /**
     * CascadeType.ALL on a many-to-one means that persist, merge and remove of this loan also
     * reach the referenced PartnerLoanRole, so removing the loan removes its main debtor role too.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "MAIN_DEBTOR_ID")
    private PartnerLoanRole mainDebtor;

    /**
     * This is the inverse side, owned by PartnerLoanRole.loanOfBorrower: adding a role to this set
     * writes no foreign key, so each role must have loanOfBorrower set, while ALL cascades persist
     * and remove of the loan to the roles already in the set.
     */
    @OneToMany(mappedBy = "loanOfBorrower", cascade = CascadeType.ALL)
    private Set<PartnerLoanRole> borrowers = new HashSet<>();

    /**
     * This is the owning side of the self-reference: a child loan points at its parent through
     * MPL_ID, and BasicLoan.getObjectArrayRepresentation puts getMpl().getId() in its second slot,
     * or null when there is no parent. Being lazy, the value may be a Hibernate proxy, which is
     * why BasicLoan.isMultiPurposeLine unwraps it with Hibernate.unproxy before its instanceof
     * test.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MPL_ID")
    private BasicLoan mpl;

    /**
     * This is the inverse of mpl and holds the children whose mpl is this loan; to link a child,
     * call setMpl on the child, because adding it only to this set is not saved.
     */
    @OneToMany(mappedBy = "mpl")
    private Set<BasicLoan> loans = new HashSet<>();

    /**
     * These are the change items that name this loan as childLoan; there is no cascade, so they
     * are neither saved nor removed with the loan.
     */
    @OneToMany(mappedBy = "childLoan")
    private Set<LoanMplChangeItem> mplParents = new HashSet<>();

    /**
     * With CascadeType.REMOVE, removing the loan through the entity manager also removes these
     * change items; persist is not cascaded, so new items must be saved on their own.
     */
    @OneToMany(mappedBy = "loan", cascade = CascadeType.REMOVE)
    private Set<LoanChangeItem> loanChangeItems = new HashSet<>();

    @OneToMany(mappedBy = "basicLoan")
    private Set<RelationChangeItem> relationChangeItems = new HashSet<>();

    /**
     * There is no cascade: collateral links are neither saved nor removed with the loan, and the
     * loan field on each link decides the relation.
     */
    @OneToMany(mappedBy = "loan")
    private Set<LoanCollateralLink> loanCollateralLinks = new HashSet<>();

    /**
     * These are removed with the loan, as with loanChangeItems, but are never persisted through
     * it.
     */
    @OneToMany(mappedBy = "loan", cascade = CascadeType.REMOVE)
    private Set<ModelingLoanRelation> modelingLoanRelations = new HashSet<>();

    @OneToMany(mappedBy = "loan")
    private Set<TaskNotification> notifications = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_RESULT_ID")
    private LoanAllocationResult actualResult;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_CLUSTER_ID")
    private AllocationCluster allocationCluster;

    @Transient
    private ModelingEntity currentModeling;

    @Transient
    private LoanChangeItem newlyCreatedChangeItem;

    @Transient
    private BasicLoan createdLoan;

    @Transient
    private Boolean cloned;

    @Transient
    private String exportSheetNamingSymbol;

    @Transient
    private String exportSheetNamingDescription;

    /**
     * bsOutstandingx and currentLimitx are separate from the persisted bsOutstanding and
     * currentLimit; nothing in this class copies between them, so they stay null until set.
     */
    @Transient
    private BigDecimal bsOutstandingx;

    @Transient
    private BigDecimal currentLimitx;

    @Transient
    private Boolean limitHigherOrEqualToBSx;

    @Transient
    private Boolean limitHigherOrEqualToBSPOx;

    @Transient
    private Boolean drawdownEndx;

    /**
     * Persisted columns resume here: loanId, originalLoanNumber and EL map to table columns,
     * unlike the transient block above.
     */
    @Column(name = "LOAN_ID", length = 4000)
    private String loanId;

    @Column(name = "ORIGINAL_LOAN_NUMBER", length = 4000)
    private String originalLoanNumber;

    /**
     * As with LGD, the bean property derived from getEL stays EL.
     */
    @Column(name = "EL", precision = 38, scale = 10)
    private BigDecimal EL;

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public String getLoanName() {
        return loanName;
    }

    public void setLoanName(String loanName) {
        this.loanName = loanName;
    }

    public String getLoanAgreementNumber() {
        return loanAgreementNumber;
    }

    public void setLoanAgreementNumber(String loanAgreementNumber) {
        this.loanAgreementNumber = loanAgreementNumber;
    }

    public Date getLoanAgreementDate() {
        return loanAgreementDate;
    }

    public void setLoanAgreementDate(Date loanAgreementDate) {
        this.loanAgreementDate = loanAgreementDate;
    }

    public String getLogicalProductCode() {
        return logicalProductCode;
    }

    public void setLogicalProductCode(String logicalProductCode) {
        this.logicalProductCode = logicalProductCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }

    public String getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(String approvalState) {
        this.approvalState = approvalState;
    }

    public String getCurrentLimitApprovalState() {
        return currentLimitApprovalState;
    }

    public void setCurrentLimitApprovalState(String currentLimitApprovalState) {
        this.currentLimitApprovalState = currentLimitApprovalState;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getCurrentLimit() {
        return currentLimit;
    }

    public void setCurrentLimit(BigDecimal currentLimit) {
        this.currentLimit = currentLimit;
    }

    public BigDecimal getCurrentLimitBCCY() {
        return currentLimitBCCY;
    }

    public void setCurrentLimitBCCY(BigDecimal currentLimitBCCY) {
        this.currentLimitBCCY = currentLimitBCCY;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal riskValue) {
        this.riskValue = riskValue;
    }

    public BigDecimal getRiskValueBCCY() {
        return riskValueBCCY;
    }

    public void setRiskValueBCCY(BigDecimal riskValueBCCY) {
        this.riskValueBCCY = riskValueBCCY;
    }

    public BigDecimal getModelledLimit() {
        return modelledLimit;
    }

    public void setModelledLimit(BigDecimal modelledLimit) {
        this.modelledLimit = modelledLimit;
    }

    public BigDecimal getModelledLimitBccy() {
        return modelledLimitBccy;
    }

    public void setModelledLimitBccy(BigDecimal modelledLimitBccy) {
        this.modelledLimitBccy = modelledLimitBccy;
    }

    public BigDecimal getBsOutstanding() {
        return bsOutstanding;
    }

    public void setBsOutstanding(BigDecimal bsOutstanding) {
        this.bsOutstanding = bsOutstanding;
    }

    public BigDecimal getBsOutstandingBCCY() {
        return bsOutstandingBCCY;
    }

    public void setBsOutstandingBCCY(BigDecimal bsOutstandingBCCY) {
        this.bsOutstandingBCCY = bsOutstandingBCCY;
    }

    public BigDecimal getBsOutstandingPlusOffBall() {
        return bsOutstandingPlusOffBall;
    }

    public void setBsOutstandingPlusOffBall(BigDecimal bsOutstandingPlusOffBall) {
        this.bsOutstandingPlusOffBall = bsOutstandingPlusOffBall;
    }

    public BigDecimal getBsOutstandingPlusOffBallBCCY() {
        return bsOutstandingPlusOffBallBCCY;
    }

    public void setBsOutstandingPlusOffBallBCCY(BigDecimal bsOutstandingPlusOffBallBCCY) {
        this.bsOutstandingPlusOffBallBCCY = bsOutstandingPlusOffBallBCCY;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getPrincipleBCCY() {
        return principleBCCY;
    }

    public void setPrincipleBCCY(BigDecimal principleBCCY) {
        this.principleBCCY = principleBCCY;
    }

    public BigDecimal getPrincipleAndInterest() {
        return principleAndInterest;
    }

    public void setPrincipleAndInterest(BigDecimal principleAndInterest) {
        this.principleAndInterest = principleAndInterest;
    }

    public BigDecimal getPrincipleAndInterestBCCY() {
        return principleAndInterestBCCY;
    }

    public void setPrincipleAndInterestBCCY(BigDecimal principleAndInterestBCCY) {
        this.principleAndInterestBCCY = principleAndInterestBCCY;
    }

    public BigDecimal getLGD() {
        return LGD;
    }

    public void setLGD(BigDecimal LGD) {
        this.LGD = LGD;
    }

    public BigDecimal getLgdC() {
        return lgdC;
    }

    public void setLgdC(BigDecimal lgdC) {
        this.lgdC = lgdC;
    }

    public BigDecimal getLgdUc() {
        return lgdUc;
    }

    public void setLgdUc(BigDecimal lgdUc) {
        this.lgdUc = lgdUc;
    }

    public BigDecimal getMainDebtorPd() {
        return mainDebtorPd;
    }

    public void setMainDebtorPd(BigDecimal mainDebtorPd) {
        this.mainDebtorPd = mainDebtorPd;
    }

    public Date getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(Date maturityDate) {
        this.maturityDate = maturityDate;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public Long getTerminatedOvd() {
        return terminatedOvd;
    }

    public void setTerminatedOvd(Long terminatedOvd) {
        this.terminatedOvd = terminatedOvd;
    }

    public Long getCreTime() {
        return creTime;
    }

    public void setCreTime(Long creTime) {
        this.creTime = creTime;
    }

    public BigDecimal getStageMergeId() {
        return stageMergeId;
    }

    public void setStageMergeId(BigDecimal stageMergeId) {
        this.stageMergeId = stageMergeId;
    }

    public String getAccExecutive() {
        return accExecutive;
    }

    public void setAccExecutive(String accExecutive) {
        this.accExecutive = accExecutive;
    }

    public String getAccExecutiveName() {
        return accExecutiveName;
    }

    public void setAccExecutiveName(String accExecutiveName) {
        this.accExecutiveName = accExecutiveName;
    }

    public Boolean getAllocationPriority() {
        return allocationPriority;
    }

    public void setAllocationPriority(Boolean allocationPriority) {
        this.allocationPriority = allocationPriority;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isModifiedInModeling() {
        return modifiedInModeling;
    }

    public void setModifiedInModeling(boolean modifiedInModeling) {
        this.modifiedInModeling = modifiedInModeling;
    }

    public String getAggregatedAttributesXml() {
        return aggregatedAttributesXml;
    }

    public void setAggregatedAttributesXml(String aggregatedAttributesXml) {
        this.aggregatedAttributesXml = aggregatedAttributesXml;
    }

    public LoanType getLoanType() {
        return loanType;
    }

    public void setLoanType(LoanType loanType) {
        this.loanType = loanType;
    }

    public PartnerLoanRole getMainDebtor() {
        return mainDebtor;
    }

    public void setMainDebtor(PartnerLoanRole mainDebtor) {
        this.mainDebtor = mainDebtor;
    }

    /**
     * The getter returns the live set, not a copy, so a caller's add or remove goes straight into
     * the entity's collection; the other Set getters behave the same way.
     */
    public Set<PartnerLoanRole> getBorrowers() {
        return borrowers;
    }

    /**
     * The caller's set is stored as is, so later changes to that set show up here, and passing
     * null makes getBorrowers return null; the other Set setters work the same way.
     */
    public void setBorrowers(Set<PartnerLoanRole> borrowers) {
        this.borrowers = borrowers;
    }

    public BasicLoan getMpl() {
        return mpl;
    }

    /**
     * This sets only the owning side; the parent's loans set in memory does not gain this loan
     * until it is reloaded or updated by the caller.
     */
    public void setMpl(BasicLoan mpl) {
        this.mpl = mpl;
    }

    public Set<BasicLoan> getLoans() {
        return loans;
    }

    public void setLoans(Set<BasicLoan> loans) {
        this.loans = loans;
    }

    public Set<LoanMplChangeItem> getMplParents() {
        return mplParents;
    }

    public void setMplParents(Set<LoanMplChangeItem> mplParents) {
        this.mplParents = mplParents;
    }

    public Set<LoanChangeItem> getLoanChangeItems() {
        return loanChangeItems;
    }

    public void setLoanChangeItems(Set<LoanChangeItem> loanChangeItems) {
        this.loanChangeItems = loanChangeItems;
    }

    public Set<RelationChangeItem> getRelationChangeItems() {
        return relationChangeItems;
    }

    public void setRelationChangeItems(Set<RelationChangeItem> relationChangeItems) {
        this.relationChangeItems = relationChangeItems;
    }

    public Set<LoanCollateralLink> getLoanCollateralLinks() {
        return loanCollateralLinks;
    }

    public void setLoanCollateralLinks(Set<LoanCollateralLink> loanCollateralLinks) {
        this.loanCollateralLinks = loanCollateralLinks;
    }

    public Set<ModelingLoanRelation> getModelingLoanRelations() {
        return modelingLoanRelations;
    }

    public void setModelingLoanRelations(Set<ModelingLoanRelation> modelingLoanRelations) {
        this.modelingLoanRelations = modelingLoanRelations;
    }

    public Set<TaskNotification> getNotifications() {
        return notifications;
    }

    public void setNotifications(Set<TaskNotification> notifications) {
        this.notifications = notifications;
    }

    public LoanAllocationResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(LoanAllocationResult actualResult) {
        this.actualResult = actualResult;
    }

    public AllocationCluster getAllocationCluster() {
        return allocationCluster;
    }

    public void setAllocationCluster(AllocationCluster allocationCluster) {
        this.allocationCluster = allocationCluster;
    }

    public ModelingEntity getCurrentModeling() {
        return currentModeling;
    }

    public void setCurrentModeling(ModelingEntity currentModeling) {
        this.currentModeling = currentModeling;
    }

    public LoanChangeItem getNewlyCreatedChangeItem() {
        return newlyCreatedChangeItem;
    }

    public void setNewlyCreatedChangeItem(LoanChangeItem newlyCreatedChangeItem) {
        this.newlyCreatedChangeItem = newlyCreatedChangeItem;
    }

    public BasicLoan getCreatedLoan() {
        return createdLoan;
    }

    public void setCreatedLoan(BasicLoan createdLoan) {
        this.createdLoan = createdLoan;
    }

    public Boolean getCloned() {
        return cloned;
    }

    public void setCloned(Boolean cloned) {
        this.cloned = cloned;
    }

    public String getExportSheetNamingSymbol() {
        return exportSheetNamingSymbol;
    }

    public void setExportSheetNamingSymbol(String exportSheetNamingSymbol) {
        this.exportSheetNamingSymbol = exportSheetNamingSymbol;
    }

    public String getExportSheetNamingDescription() {
        return exportSheetNamingDescription;
    }

    public void setExportSheetNamingDescription(String exportSheetNamingDescription) {
        this.exportSheetNamingDescription = exportSheetNamingDescription;
    }

    public BigDecimal getBsOutstandingx() {
        return bsOutstandingx;
    }

    public void setBsOutstandingx(BigDecimal bsOutstandingx) {
        this.bsOutstandingx = bsOutstandingx;
    }

    public BigDecimal getCurrentLimitx() {
        return currentLimitx;
    }

    public void setCurrentLimitx(BigDecimal currentLimitx) {
        this.currentLimitx = currentLimitx;
    }

    public Boolean getLimitHigherOrEqualToBSx() {
        return limitHigherOrEqualToBSx;
    }

    public void setLimitHigherOrEqualToBSx(Boolean limitHigherOrEqualToBSx) {
        this.limitHigherOrEqualToBSx = limitHigherOrEqualToBSx;
    }

    public Boolean getLimitHigherOrEqualToBSPOx() {
        return limitHigherOrEqualToBSPOx;
    }

    public void setLimitHigherOrEqualToBSPOx(Boolean limitHigherOrEqualToBSPOx) {
        this.limitHigherOrEqualToBSPOx = limitHigherOrEqualToBSPOx;
    }

    public Boolean getDrawdownEndx() {
        return drawdownEndx;
    }

    public void setDrawdownEndx(Boolean drawdownEndx) {
        this.drawdownEndx = drawdownEndx;
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public String getOriginalLoanNumber() {
        return originalLoanNumber;
    }

    public void setOriginalLoanNumber(String originalLoanNumber) {
        this.originalLoanNumber = originalLoanNumber;
    }

    public BigDecimal getEL() {
        return EL;
    }

    public void setEL(BigDecimal EL) {
        this.EL = EL;
    }
}
