package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class CollateralType {

    private String collateralCode;

    private String collateralForm;

    private String collateralId;

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public void setCollateralId(String collateralId) {
        this.collateralId = collateralId;
    }
}
