package cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityItem", propOrder = {"bulkCertificateID", "isin", "itemNumber", "nominalValue", "securityPhysicalForm", "securityPubliclyTraded", "shareType"})
public class SecurityItem {

    @XmlElement(name = "bulkCertificateID")
    protected String bulkCertificateID;
    @XmlElement(name = "isin")
    protected String isin;
    @XmlElement(name = "itemNumber")
    protected BigDecimal itemNumber;
    @XmlElement(name = "nominalValue")
    protected BigDecimal nominalValue;
    @XmlElement(name = "securityPhysicalForm")
    protected String securityPhysicalForm;
    @XmlElement(name = "securityPubliclyTraded")
    protected Boolean securityPubliclyTraded;
    @XmlElement(name = "shareType")
    protected String shareType;

    public String getBulkCertificateID() {
        return bulkCertificateID;
    }

    public void setBulkCertificateID(String value) {
        this.bulkCertificateID = value;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String value) {
        this.isin = value;
    }

    public BigDecimal getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(BigDecimal value) {
        this.itemNumber = value;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal value) {
        this.nominalValue = value;
    }

    public String getSecurityPhysicalForm() {
        return securityPhysicalForm;
    }

    public void setSecurityPhysicalForm(String value) {
        this.securityPhysicalForm = value;
    }

    public Boolean isSecurityPubliclyTraded() {
        return securityPubliclyTraded;
    }

    public void setSecurityPubliclyTraded(Boolean value) {
        this.securityPubliclyTraded = value;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String value) {
        this.shareType = value;
    }
}
