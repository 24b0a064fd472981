package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LotChoice", propOrder = {"lot"})
public class LotChoice {

    @XmlElement(name = "lot")
    protected Lot lot;

    public Lot getLot() {
        return lot;
    }

    public void setLot(Lot value) {
        this.lot = value;
    }
}
