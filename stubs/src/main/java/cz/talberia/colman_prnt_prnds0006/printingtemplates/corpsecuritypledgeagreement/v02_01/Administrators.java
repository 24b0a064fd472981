package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Administrators", propOrder = {"administrator"})
public class Administrators {

    @XmlElement(name = "administrator")
    protected Partner administrator;

    public Partner getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Partner value) {
        this.administrator = value;
    }
}
