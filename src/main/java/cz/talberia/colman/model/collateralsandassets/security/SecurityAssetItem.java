/*
 * Maps the columns shared by every kind of security item held as collateral: identifiers,
 * currency, an emitter link, quantity, nominal value, price and descriptive texts. The
 * security-kind classes in this package extend it, and as a concrete entity it can also be stored
 * on its own. Every field is a reference type with plain accessors, so any value may be null and
 * nothing is checked or derived here.
 */
package cz.talberia.colman.model.collateralsandassets.security;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.partner.SecurityEmitter;
import java.math.BigDecimal;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class SecurityAssetItem extends CollateralAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * Held as text rather than a number, so leading zeros are kept; the prefix has its own column
     * and this class never joins the two.
     */
    @Column(name = "ACCOUNT_NUMBER")
    private String accountNumber;

    @Column(name = "ACCOUNT_PREFIX")
    private String accountPrefix;

    @Column(name = "BULK_CERTIFICATE_ID")
    private String bulkCertificateID;

    /**
     * Free-text currency with no format check; none of the amount fields in this class carries a
     * currency of its own.
     */
    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Stored exactly as set; neither its length nor a check digit is validated.
     */
    @Column(name = "ISIN")
    private String isin;

    /**
     * Lazy many-to-one through ITEM_EMITTER_ID: the emitter is a proxy until first accessed, which
     * needs an open persistence context, and Envers keeps only its id in revisions.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ITEM_EMITTER_ID")
    private SecurityEmitter itemEmitter;

    /**
     * BigDecimal keeps exact decimals, so a quantity such as 2.5 is stored without binary
     * floating-point rounding.
     */
    @Column(name = "ITEM_NUMBER")
    private BigDecimal itemNumber;

    /**
     * Exact decimal amount, like PRICE; this class never multiplies either one by ITEM_NUMBER, so
     * no total is stored or derived here.
     */
    @Column(name = "NOMINAL_VALUE")
    private BigDecimal nominalValue;

    @Column(name = "PRICE")
    private BigDecimal price;

    /**
     * This column and the form, materialization, physical-form, registrar and share-type columns
     * below are free text; this class enforces no allowed values.
     */
    @Column(name = "SECURITY_DEPOSIT")
    private String securityDeposit;

    @Column(name = "SECURITY_FORM")
    private String securityForm;

    @Column(name = "SECURITY_MATERIALIZATION")
    private String securityMaterialization;

    @Column(name = "SECURITY_PHYSICAL_FORM")
    private String securityPhysicalForm;

    /**
     * Wrapper Boolean with three states; null means the value was never set, so unboxing it
     * without a check throws NullPointerException.
     */
    @Column(name = "SECURITY_PUBLICLY_TRADED")
    private Boolean securityPubliclyTraded;

    @Column(name = "SECURITY_REGISTRAR")
    private String securityRegistrar;

    @Column(name = "SHARE_TYPE")
    private String shareType;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountPrefix() {
        return accountPrefix;
    }

    public void setAccountPrefix(String accountPrefix) {
        this.accountPrefix = accountPrefix;
    }

    public String getBulkCertificateID() {
        return bulkCertificateID;
    }

    public void setBulkCertificateID(String bulkCertificateID) {
        this.bulkCertificateID = bulkCertificateID;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public SecurityEmitter getItemEmitter() {
        return itemEmitter;
    }

    public void setItemEmitter(SecurityEmitter itemEmitter) {
        this.itemEmitter = itemEmitter;
    }

    public BigDecimal getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(BigDecimal itemNumber) {
        this.itemNumber = itemNumber;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal nominalValue) {
        this.nominalValue = nominalValue;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getSecurityDeposit() {
        return securityDeposit;
    }

    public void setSecurityDeposit(String securityDeposit) {
        this.securityDeposit = securityDeposit;
    }

    public String getSecurityForm() {
        return securityForm;
    }

    public void setSecurityForm(String securityForm) {
        this.securityForm = securityForm;
    }

    public String getSecurityMaterialization() {
        return securityMaterialization;
    }

    public void setSecurityMaterialization(String securityMaterialization) {
        this.securityMaterialization = securityMaterialization;
    }

    public String getSecurityPhysicalForm() {
        return securityPhysicalForm;
    }

    public void setSecurityPhysicalForm(String securityPhysicalForm) {
        this.securityPhysicalForm = securityPhysicalForm;
    }

    /**
     * Named get rather than is because JavaBeans is-getters apply to primitive boolean, not to the
     * Boolean wrapper.
     */
    public Boolean getSecurityPubliclyTraded() {
        return securityPubliclyTraded;
    }

    public void setSecurityPubliclyTraded(Boolean securityPubliclyTraded) {
        this.securityPubliclyTraded = securityPubliclyTraded;
    }

    public String getSecurityRegistrar() {
        return securityRegistrar;
    }

    public void setSecurityRegistrar(String securityRegistrar) {
        this.securityRegistrar = securityRegistrar;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }
}
