package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collateral", propOrder = {"sourceCollateralId", "sourceSystem"})
public class Collateral {

    @XmlElement(name = "sourceCollateralId")
    protected String sourceCollateralId;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;

    public String getSourceCollateralId() {
        return sourceCollateralId;
    }

    public void setSourceCollateralId(String value) {
        this.sourceCollateralId = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }
}
