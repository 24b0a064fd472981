package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FutureOwners", propOrder = {"futureOwner"})
public class FutureOwners {

    @XmlElement(name = "futureOwner")
    protected List<FutureOwner> futureOwner;

    public List<FutureOwner> getFutureOwner() {
        if (futureOwner == null) {
            futureOwner = new ArrayList<>();
        }
        return this.futureOwner;
    }
}
