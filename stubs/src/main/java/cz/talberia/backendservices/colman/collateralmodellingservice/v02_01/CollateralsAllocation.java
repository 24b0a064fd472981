package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralsAllocation", propOrder = {"allocatedValue", "allocatedValueBCCY", "isSecuredFromMPL", "loan", "rank"})
public class CollateralsAllocation {

    @XmlElement(name = "allocatedValue")
    protected BigDecimal allocatedValue;
    @XmlElement(name = "allocatedValueBCCY")
    protected BigDecimal allocatedValueBCCY;
    @XmlElement(name = "isSecuredFromMPL")
    protected Boolean isSecuredFromMPL;
    @XmlElement(name = "loan")
    protected ProductInstanceId loan;
    @XmlElement(name = "rank")
    protected BigDecimal rank;

    public BigDecimal getAllocatedValue() {
        return allocatedValue;
    }

    public void setAllocatedValue(BigDecimal value) {
        this.allocatedValue = value;
    }

    public BigDecimal getAllocatedValueBCCY() {
        return allocatedValueBCCY;
    }

    public void setAllocatedValueBCCY(BigDecimal value) {
        this.allocatedValueBCCY = value;
    }

    public Boolean isIsSecuredFromMPL() {
        return isSecuredFromMPL;
    }

    public void setIsSecuredFromMPL(Boolean value) {
        this.isSecuredFromMPL = value;
    }

    public ProductInstanceId getLoan() {
        return loan;
    }

    public void setLoan(ProductInstanceId value) {
        this.loan = value;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal value) {
        this.rank = value;
    }
}
