package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoInsurer", propOrder = {"coInsurer"})
public class CoInsurer {

    @XmlElement(name = "coInsurer")
    protected Partner coInsurer;

    public Partner getCoInsurer() {
        return coInsurer;
    }

    public void setCoInsurer(Partner value) {
        this.coInsurer = value;
    }
}
