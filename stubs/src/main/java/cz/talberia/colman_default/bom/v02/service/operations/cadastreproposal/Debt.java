package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Debt", propOrder = {"debtDesc", "debtType"})
public class Debt {

    @XmlElement(name = "debtDesc")
    protected String debtDesc;
    @XmlElement(name = "debtType")
    protected String debtType;

    public String getDebtDesc() {
        return debtDesc;
    }

    public void setDebtDesc(String value) {
        this.debtDesc = value;
    }

    public String getDebtType() {
        return debtType;
    }

    public void setDebtType(String value) {
        this.debtType = value;
    }
}
