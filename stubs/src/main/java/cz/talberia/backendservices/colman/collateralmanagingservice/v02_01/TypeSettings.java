package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypeSettings", propOrder = {"collateralForm", "collateralSubCategory"})
public class TypeSettings {

    @XmlElement(name = "collateralForm")
    protected String collateralForm;
    @XmlElement(name = "collateralSubCategory")
    protected String collateralSubCategory;

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String value) {
        this.collateralForm = value;
    }

    public String getCollateralSubCategory() {
        return collateralSubCategory;
    }

    public void setCollateralSubCategory(String value) {
        this.collateralSubCategory = value;
    }
}
