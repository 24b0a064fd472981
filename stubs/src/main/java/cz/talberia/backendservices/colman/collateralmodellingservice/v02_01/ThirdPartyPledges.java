package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledges", propOrder = {"thirdPartyPledge"})
public class ThirdPartyPledges {

    @XmlElement(name = "thirdPartyPledge")
    protected List<ThirdPartyPledge> thirdPartyPledge;

    public List<ThirdPartyPledge> getThirdPartyPledge() {
        if (thirdPartyPledge == null) {
            thirdPartyPledge = new ArrayList<>();
        }
        return this.thirdPartyPledge;
    }
}
