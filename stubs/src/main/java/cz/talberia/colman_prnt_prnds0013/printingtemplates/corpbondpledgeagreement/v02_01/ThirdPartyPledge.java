package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledge", propOrder = {"contractIdentification", "thirdParty"})
public class ThirdPartyPledge {

    @XmlElement(name = "contractIdentification")
    protected String contractIdentification;
    @XmlElement(name = "thirdParty")
    protected Partner thirdParty;

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String value) {
        this.contractIdentification = value;
    }

    public Partner getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(Partner value) {
        this.thirdParty = value;
    }
}
