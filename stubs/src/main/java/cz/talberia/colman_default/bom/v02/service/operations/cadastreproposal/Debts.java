package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Debts", propOrder = {"debt"})
public class Debts {

    @XmlElement(name = "debt")
    protected List<Debt> debt;

    public List<Debt> getDebt() {
        if (debt == null) {
            debt = new ArrayList<>();
        }
        return this.debt;
    }
}
