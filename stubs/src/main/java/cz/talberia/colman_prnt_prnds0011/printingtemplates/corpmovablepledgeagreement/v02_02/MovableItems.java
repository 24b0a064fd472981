/*
 * getItem creates an empty list on its first call and returns that live list for callers to fill.
 * pledgeShares and the supply fields use plain accessors.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MovableItems", propOrder = {"item", "minSuppliesValue", "minSuppliesValueCurrency", "pledgeShares", "suppliesAddress", "suppliesDescription"})
public class MovableItems {

    @XmlElement(name = "item")
    protected List<MovableItem> item;
    @XmlElement(name = "minSuppliesValue")
    protected BigDecimal minSuppliesValue;
    @XmlElement(name = "minSuppliesValueCurrency")
    protected String minSuppliesValueCurrency;
    @XmlElement(name = "pledgeShares")
    protected PledgeShares pledgeShares;
    @XmlElement(name = "suppliesAddress")
    protected String suppliesAddress;
    @XmlElement(name = "suppliesDescription")
    protected String suppliesDescription;

    public List<MovableItem> getItem() {
        if (item == null) {
            item = new ArrayList<>();
        }
        return this.item;
    }

    public BigDecimal getMinSuppliesValue() {
        return minSuppliesValue;
    }

    public void setMinSuppliesValue(BigDecimal value) {
        this.minSuppliesValue = value;
    }

    public String getMinSuppliesValueCurrency() {
        return minSuppliesValueCurrency;
    }

    public void setMinSuppliesValueCurrency(String value) {
        this.minSuppliesValueCurrency = value;
    }

    public PledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(PledgeShares value) {
        this.pledgeShares = value;
    }

    public String getSuppliesAddress() {
        return suppliesAddress;
    }

    public void setSuppliesAddress(String value) {
        this.suppliesAddress = value;
    }

    public String getSuppliesDescription() {
        return suppliesDescription;
    }

    public void setSuppliesDescription(String value) {
        this.suppliesDescription = value;
    }
}
