package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonLots", propOrder = {"commonLot"})
public class CommonLots {

    @XmlElement(name = "commonLot")
    protected List<LotId> commonLot;

    public List<LotId> getCommonLot() {
        if (commonLot == null) {
            commonLot = new ArrayList<>();
        }
        return this.commonLot;
    }
}
