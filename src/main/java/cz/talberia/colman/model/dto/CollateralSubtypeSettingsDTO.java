/*
 * Detached copy of collateral subtype settings that adds only a collateral code to the inherited
 * id.
 */
package cz.talberia.colman.model.dto;

public class CollateralSubtypeSettingsDTO extends BaseEntityDTO {

    private static final long serialVersionUID = 1L;

    private String collateralCode;

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }
}
