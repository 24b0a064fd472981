package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingNumbers", propOrder = {"cadastreBuildingNumber", "cadastreCityPart"})
public class BuildingNumbers {

    @XmlElement(name = "cadastreBuildingNumber")
    protected List<BuildingNumber> cadastreBuildingNumber;
    @XmlElement(name = "cadastreCityPart")
    protected String cadastreCityPart;

    public List<BuildingNumber> getCadastreBuildingNumber() {
        if (cadastreBuildingNumber == null) {
            cadastreBuildingNumber = new ArrayList<>();
        }
        return this.cadastreBuildingNumber;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String value) {
        this.cadastreCityPart = value;
    }
}
