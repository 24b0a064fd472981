package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyHolders", propOrder = {"policyHolder"})
public class PolicyHolders {

    @XmlElement(name = "policyHolder")
    protected Partner policyHolder;

    public Partner getPolicyHolder() {
        return policyHolder;
    }

    public void setPolicyHolder(Partner value) {
        this.policyHolder = value;
    }
}
