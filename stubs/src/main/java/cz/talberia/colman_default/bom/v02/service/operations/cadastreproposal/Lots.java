package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lots", propOrder = {"lot"})
public class Lots {

    @XmlElement(name = "lot")
    protected List<LotChoice> lot;

    public List<LotChoice> getLot() {
        if (lot == null) {
            lot = new ArrayList<>();
        }
        return this.lot;
    }
}
