/*
 * Holds receivables-pledge printout values as one row of CMS_PRN_CORP_REC_PLEDGE_AGRM_CONTAINER.
 * The values are amounts, currencies, percentages, maturity periods, flags and texts, plus a
 * collateral link and a many-to-many set of subdebtors. Apart from the collateral, which can only
 * be set, every value is read-only through this class. Each wrapper-typed value may be null when
 * its column is NULL.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_CORP_REC_PLEDGE_AGRM_CONTAINER")
public class PrnCorpRecPledgeAgrmContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable flag; null means the column holds no value.
     */
    @Column(name = "ACCOUNT_PLEDGE")
    private Boolean accountPledge;

    @Column(name = "AGREEMENT_TYPE")
    private String agreementType;

    /**
     * bbAmount, bbAmountSet and bbCurrency are separate columns, and this class enforces no link
     * between them. A reader should check the flag and the value each on its own.
     */
    @Column(name = "BB_AMOUNT")
    private BigDecimal bbAmount;

    @Column(name = "BB_AMOUNT_SET")
    private Boolean bbAmountSet;

    @Column(name = "BB_CURRENCY")
    private String bbCurrency;

    /**
     * Separate from bbAmount; this class neither derives one from the other nor checks them
     * against each other.
     */
    @Column(name = "BB_PLEDGE_VALUE")
    private BigDecimal bbPledgeValue;

    @Column(name = "BB_PRODUCT_TYPE")
    private String bbProductType;

    /**
     * A percentage held as BigDecimal with no range check, so values outside 0 to 100 are stored
     * as they are.
     */
    @Column(name = "BB_REAL_ESTATE_PERCENT")
    private BigDecimal bbRealEstatePercent;

    /**
     * Paired by name with bbRealEstatePercent, but the class does not tie the two, so the flag can
     * be true while the percent is null.
     */
    @Column(name = "BB_REAL_ESTATE_SET")
    private Boolean bbRealEstateSet;

    /**
     * Currency text for the supplies values; it is separate from bbCurrency and may differ from
     * it.
     */
    @Column(name = "BB_SUPPLIES_CURRENCY")
    private String bbSuppliesCurrency;

    /**
     * bbSuppliesMaxSet and bbSuppliesMaxValue are independent columns with no check between them.
     */
    @Column(name = "BB_SUPPLIES_MAX_SET")
    private Boolean bbSuppliesMaxSet;

    @Column(name = "BB_SUPPLIES_MAX_VALUE")
    private BigDecimal bbSuppliesMaxValue;

    /**
     * No range check, just like bbRealEstatePercent.
     */
    @Column(name = "BB_SUPPLIES_PERCENT")
    private BigDecimal bbSuppliesPercent;

    @Column(name = "BB_SUPPLIES_PLEDGE_TYPE")
    private String bbSuppliesPledgeType;

    /**
     * Flag stored on its own, with no link enforced to the supplies percent, currency or pledge
     * type.
     */
    @Column(name = "BB_SUPPLIES_SET")
    private Boolean bbSuppliesSet;

    /**
     * Write-only through setCollateral; it is loaded lazily and shared with other containers on
     * the same collateral.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    /**
     * Text column with the name as it stands. It is a String, not a Boolean flag.
     */
    @Column(name = "IN_WRITTING")
    private String inWritting;

    /**
     * Max and min are separate nullable Integers, and nothing here keeps min at or below max.
     */
    @Column(name = "MAX_MATURITY_PERIOD")
    private Integer maxMaturityPeriod;

    @Column(name = "MIN_MATURITY_PERIOD")
    private Integer minMaturityPeriod;

    @Column(name = "NOMINAL_CURRENCY")
    private String nominalCurrency;

    /**
     * Pairs with nominalCurrency by name only; the two columns are filled and read on their own.
     */
    @Column(name = "NOMINAL_VALUE")
    private BigDecimal nominalValue;

    /**
     * Nullable Integer, so a NULL column gives null and not zero.
     */
    @Column(name = "NUMBER_OF_TRADE_AGREEMENTS")
    private Integer numberOfTradeAgreements;

    @Column(name = "OPEN_PLEDGE")
    private Boolean openPledge;

    @Column(name = "PLEDGE_RANK")
    private String pledgeRank;

    /**
     * Held as a String, so any date or day parsing happens in the reader.
     */
    @Column(name = "PROPOSAL_DAY")
    private String proposalDay;

    @Column(name = "RECEIVABLES_PLEDGED")
    private String receivablesPledged;

    @Column(name = "SUBDEBTOR_FOREIGNER")
    private String subdebtorForeigner;

    /**
     * Owning side of the link, so changes to this set rewrite rows of the named join table on
     * flush. The relation is loaded lazily, and the set starts empty on a new object.
     */
    @ManyToMany
    @JoinTable(name = "CMS_PRN_CORP_REC_PLEDGE_AGRM_C_SUBDEBTORS")
    private Set<RecievableSubdebtor> subdebtors = new HashSet<>();

    @Column(name = "TERM")
    private String term;

    public Boolean getAccountPledge() {
        return accountPledge;
    }

    public String getAgreementType() {
        return agreementType;
    }

    public BigDecimal getBbAmount() {
        return bbAmount;
    }

    public Boolean getBbAmountSet() {
        return bbAmountSet;
    }

    public String getBbCurrency() {
        return bbCurrency;
    }

    public BigDecimal getBbPledgeValue() {
        return bbPledgeValue;
    }

    public String getBbProductType() {
        return bbProductType;
    }

    public BigDecimal getBbRealEstatePercent() {
        return bbRealEstatePercent;
    }

    public Boolean getBbRealEstateSet() {
        return bbRealEstateSet;
    }

    public String getBbSuppliesCurrency() {
        return bbSuppliesCurrency;
    }

    public Boolean getBbSuppliesMaxSet() {
        return bbSuppliesMaxSet;
    }

    public BigDecimal getBbSuppliesMaxValue() {
        return bbSuppliesMaxValue;
    }

    public BigDecimal getBbSuppliesPercent() {
        return bbSuppliesPercent;
    }

    public String getBbSuppliesPledgeType() {
        return bbSuppliesPledgeType;
    }

    public Boolean getBbSuppliesSet() {
        return bbSuppliesSet;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public String getInWritting() {
        return inWritting;
    }

    public Integer getMaxMaturityPeriod() {
        return maxMaturityPeriod;
    }

    public Integer getMinMaturityPeriod() {
        return minMaturityPeriod;
    }

    public String getNominalCurrency() {
        return nominalCurrency;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public Integer getNumberOfTradeAgreements() {
        return numberOfTradeAgreements;
    }

    public Boolean getOpenPledge() {
        return openPledge;
    }

    public String getPledgeRank() {
        return pledgeRank;
    }

    public String getProposalDay() {
        return proposalDay;
    }

    public String getReceivablesPledged() {
        return receivablesPledged;
    }

    public String getSubdebtorForeigner() {
        return subdebtorForeigner;
    }

    public Set<RecievableSubdebtor> getSubdebtors() {
        return subdebtors;
    }

    public String getTerm() {
        return term;
    }
}
