package cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubordinateContracts", propOrder = {"subordinateContract"})
public class SubordinateContracts {

    @XmlElement(name = "subordinateContract")
    protected List<SubordinateContract> subordinateContract;

    public List<SubordinateContract> getSubordinateContract() {
        if (subordinateContract == null) {
            subordinateContract = new ArrayList<>();
        }
        return this.subordinateContract;
    }
}
