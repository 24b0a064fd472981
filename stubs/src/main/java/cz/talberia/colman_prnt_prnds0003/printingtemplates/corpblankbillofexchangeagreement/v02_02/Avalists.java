package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Avalists", propOrder = {"aval"})
public class Avalists {

    @XmlElement(name = "aval")
    protected List<Partner> aval;

    public List<Partner> getAval() {
        if (aval == null) {
            aval = new ArrayList<>();
        }
        return this.aval;
    }
}
