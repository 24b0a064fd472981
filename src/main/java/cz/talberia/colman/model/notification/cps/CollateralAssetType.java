/*
 * JAXB binds the three private fields directly, so the setters are how code fills this element and
 * no getters are needed for marshalling. A field left null stays null, and JAXB leaves its element
 * out of the XML.
 */
package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class CollateralAssetType {

    private String collateralAssetId;

    private String collateralCode;

    private String collateralForm;

    public void setCollateralAssetId(String collateralAssetId) {
        this.collateralAssetId = collateralAssetId;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }
}
