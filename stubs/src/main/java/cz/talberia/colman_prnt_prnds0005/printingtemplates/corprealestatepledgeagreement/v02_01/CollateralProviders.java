package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralProviders", propOrder = {"collateralProvider"})
public class CollateralProviders {

    @XmlElement(name = "collateralProvider")
    protected List<Partner> collateralProvider;

    public List<Partner> getCollateralProvider() {
        if (collateralProvider == null) {
            collateralProvider = new ArrayList<>();
        }
        return this.collateralProvider;
    }
}
