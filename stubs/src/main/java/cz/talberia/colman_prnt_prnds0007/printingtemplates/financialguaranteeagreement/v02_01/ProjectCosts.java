package cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectCosts", propOrder = {"projectCostsAmount", "projectCostsCurrency"})
public class ProjectCosts {

    @XmlElement(name = "projectCostsAmount")
    protected BigDecimal projectCostsAmount;
    @XmlElement(name = "projectCostsCurrency")
    protected String projectCostsCurrency;

    public BigDecimal getProjectCostsAmount() {
        return projectCostsAmount;
    }

    public void setProjectCostsAmount(BigDecimal value) {
        this.projectCostsAmount = value;
    }

    public String getProjectCostsCurrency() {
        return projectCostsCurrency;
    }

    public void setProjectCostsCurrency(String value) {
        this.projectCostsCurrency = value;
    }
}
