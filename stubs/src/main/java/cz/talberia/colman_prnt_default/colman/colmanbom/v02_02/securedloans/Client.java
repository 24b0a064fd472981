package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"client"})
public class Client {

    @XmlElement(name = "client")
    protected PartnerReferred client;

    public PartnerReferred getClient() {
        return client;
    }

    public void setClient(PartnerReferred value) {
        this.client = value;
    }
}
