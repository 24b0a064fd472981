package cz.talberia.colman.model.notification.cps;

public class CollateralAssetType {

    private String collateralAssetId;

    private String collateralCode;

    private String collateralForm;

    public String getCollateralAssetId() {
        return collateralAssetId;
    }

    public void setCollateralAssetId(String collateralAssetId) {
        this.collateralAssetId = collateralAssetId;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }
}
