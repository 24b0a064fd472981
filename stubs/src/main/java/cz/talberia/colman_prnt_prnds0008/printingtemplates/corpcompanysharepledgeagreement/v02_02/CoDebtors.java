package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoDebtors", propOrder = {"coDebtor"})
public class CoDebtors {

    @XmlElement(name = "coDebtor")
    protected List<Partner> coDebtor;

    public List<Partner> getCoDebtor() {
        if (coDebtor == null) {
            coDebtor = new ArrayList<>();
        }
        return this.coDebtor;
    }
}
