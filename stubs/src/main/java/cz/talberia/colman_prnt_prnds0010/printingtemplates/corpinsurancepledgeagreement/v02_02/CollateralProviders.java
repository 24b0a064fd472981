package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralProviders", propOrder = {"collateralProvider"})
public class CollateralProviders {

    @XmlElement(name = "collateralProvider")
    protected Partner collateralProvider;

    public Partner getCollateralProvider() {
        return collateralProvider;
    }

    public void setCollateralProvider(Partner value) {
        this.collateralProvider = value;
    }
}
