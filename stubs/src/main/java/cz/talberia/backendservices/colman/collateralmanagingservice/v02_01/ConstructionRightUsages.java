package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRightUsages", propOrder = {"constructionRightUsage"})
public class ConstructionRightUsages {

    @XmlElement(name = "constructionRightUsage")
    protected List<ConstructionRightUsage> constructionRightUsage;

    public List<ConstructionRightUsage> getConstructionRightUsage() {
        if (constructionRightUsage == null) {
            constructionRightUsage = new ArrayList<>();
        }
        return this.constructionRightUsage;
    }
}
