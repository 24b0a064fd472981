package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoeCollaterals", propOrder = {"boeCollateral"})
public class BoeCollaterals {

    @XmlElement(name = "boeCollateral")
    protected List<BoeCollateral> boeCollateral;

    public List<BoeCollateral> getBoeCollateral() {
        if (boeCollateral == null) {
            boeCollateral = new ArrayList<>();
        }
        return this.boeCollateral;
    }
}
