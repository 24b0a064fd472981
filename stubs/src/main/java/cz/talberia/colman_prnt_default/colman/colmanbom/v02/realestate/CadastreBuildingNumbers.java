package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CadastreBuildingNumbers", propOrder = {"cadastreBuildingNumber"})
public class CadastreBuildingNumbers {

    @XmlElement(name = "cadastreBuildingNumber")
    protected List<CadastreBuildingNumber> cadastreBuildingNumber;

    public List<CadastreBuildingNumber> getCadastreBuildingNumber() {
        if (cadastreBuildingNumber == null) {
            cadastreBuildingNumber = new ArrayList<>();
        }
        return this.cadastreBuildingNumber;
    }
}
