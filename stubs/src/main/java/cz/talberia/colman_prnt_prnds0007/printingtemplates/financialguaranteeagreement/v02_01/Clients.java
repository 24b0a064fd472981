package cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Clients", propOrder = {"client"})
public class Clients {

    @XmlElement(name = "client")
    protected Partner client;

    public Partner getClient() {
        return client;
    }

    public void setClient(Partner value) {
        this.client = value;
    }
}
