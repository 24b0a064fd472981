package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRightUsage", propOrder = {"constructionRightUsage"})
public class ConstructionRightUsage {

    @XmlElement(name = "constructionRightUsage")
    protected String constructionRightUsage;

    public String getConstructionRightUsage() {
        return constructionRightUsage;
    }

    public void setConstructionRightUsage(String value) {
        this.constructionRightUsage = value;
    }
}
