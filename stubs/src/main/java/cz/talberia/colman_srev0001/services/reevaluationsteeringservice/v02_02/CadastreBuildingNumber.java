package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CadastreBuildingNumber", propOrder = {"cadastreBuildingNumber", "cadastreCityPart", "objectOrder"})
public class CadastreBuildingNumber {

    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreCityPart")
    protected String cadastreCityPart;
    @XmlElement(name = "objectOrder")
    protected Long objectOrder;

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String value) {
        this.cadastreBuildingNumber = value;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String value) {
        this.cadastreCityPart = value;
    }

    public Long getObjectOrder() {
        return objectOrder;
    }

    public void setObjectOrder(Long value) {
        this.objectOrder = value;
    }
}
