package cz.talberia.colman.model.notification.cps;

public class RequirementType {

    private CadastreProcedureType cadastreProcedure;

    private CollateralAssetType collateralAsset;

    private CollateralsType collaterals;

    private InsurancesType insurances;

    private LoanProductType mainLoanProduct;

    private OtherLoanProductsType otherLoanProducts;

    private String reqDescription;

    private String reqType;

    private String sourceSystem;

    public CadastreProcedureType getCadastreProcedure() {
        return cadastreProcedure;
    }

    public void setCadastreProcedure(CadastreProcedureType cadastreProcedure) {
        this.cadastreProcedure = cadastreProcedure;
    }

    public CollateralAssetType getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAssetType collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public CollateralsType getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(CollateralsType collaterals) {
        this.collaterals = collaterals;
    }

    public InsurancesType getInsurances() {
        return insurances;
    }

    public void setInsurances(InsurancesType insurances) {
        this.insurances = insurances;
    }

    public LoanProductType getMainLoanProduct() {
        return mainLoanProduct;
    }

    public void setMainLoanProduct(LoanProductType mainLoanProduct) {
        this.mainLoanProduct = mainLoanProduct;
    }

    public OtherLoanProductsType getOtherLoanProducts() {
        return otherLoanProducts;
    }

    public void setOtherLoanProducts(OtherLoanProductsType otherLoanProducts) {
        this.otherLoanProducts = otherLoanProducts;
    }

    public String getReqDescription() {
        return reqDescription;
    }

    public void setReqDescription(String reqDescription) {
        this.reqDescription = reqDescription;
    }

    public String getReqType() {
        return reqType;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
