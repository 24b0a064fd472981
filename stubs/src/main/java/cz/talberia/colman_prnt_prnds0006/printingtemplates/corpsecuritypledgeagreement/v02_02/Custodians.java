package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Custodians", propOrder = {"custodian"})
public class Custodians {

    @XmlElement(name = "custodian")
    protected List<Partner> custodian;

    public List<Partner> getCustodian() {
        if (custodian == null) {
            custodian = new ArrayList<>();
        }
        return this.custodian;
    }
}
