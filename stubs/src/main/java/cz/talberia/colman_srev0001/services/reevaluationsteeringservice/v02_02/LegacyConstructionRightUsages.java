package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyConstructionRightUsages", propOrder = {"constructionRightUsage"})
public class LegacyConstructionRightUsages {

    @XmlElement(name = "constructionRightUsage")
    protected List<LegacyConstructionRightUsage> constructionRightUsage;

    public List<LegacyConstructionRightUsage> getConstructionRightUsage() {
        if (constructionRightUsage == null) {
            constructionRightUsage = new ArrayList<>();
        }
        return this.constructionRightUsage;
    }
}
