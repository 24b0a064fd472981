package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Custodians", propOrder = {"custodian"})
public class Custodians {

    @XmlElement(name = "custodian")
    protected Partner custodian;

    public Partner getCustodian() {
        return custodian;
    }

    public void setCustodian(Partner value) {
        this.custodian = value;
    }
}
