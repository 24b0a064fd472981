package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NRRECadastreBlock", propOrder = {"lot"})
public class NRRECadastreBlock extends RealEstateCadastreBlockP {

    @XmlElement(name = "lot")
    protected List<NonExistentRELot> lot;

    public List<NonExistentRELot> getLot() {
        if (lot == null) {
            lot = new ArrayList<>();
        }
        return this.lot;
    }
}
