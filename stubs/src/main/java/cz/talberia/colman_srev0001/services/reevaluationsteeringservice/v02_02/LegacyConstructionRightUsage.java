package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyConstructionRightUsage", propOrder = {"constructionRightUsage"})
public class LegacyConstructionRightUsage {

    @XmlElement(name = "constructionRightUsage")
    protected String constructionRightUsage;

    public String getConstructionRightUsage() {
        return constructionRightUsage;
    }

    public void setConstructionRightUsage(String value) {
        this.constructionRightUsage = value;
    }
}
