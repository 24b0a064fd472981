package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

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
    protected List<Lot> lot;

    public List<Lot> getLot() {
        if (lot == null) {
            lot = new ArrayList<>();
        }
        return this.lot;
    }
}
