/*
 * Root of the CPS requirement XML. JAXB marshals an instance to a requirement element whose
 * children are the nine fields, named after the fields and bound by field access. Nested parts are
 * built separately and attached by setters. The list wrappers CollateralsType, InsurancesType and
 * OtherLoanProductsType start with empty lists, so code can add entries once a wrapper is
 * attached. Fields left null are left out of the XML.
 */
package cz.talberia.colman.model.notification.cps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The CPS requirement: the root element of the XML that a CPS notification and its queue row carry. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "requirement")
public class RequirementType {

    private CadastreProcedureType cadastreProcedure;

    private CollateralAssetType collateralAsset;

    /**
     * A wrapper whose own list holds the repeated collateral entries. This field is null until
     * setCollaterals is called, so getCollaterals may return null.
     */
    private CollateralsType collaterals;

    private InsurancesType insurances;

    private LoanProductType mainLoanProduct;

    private OtherLoanProductsType otherLoanProducts;

    private String reqDescription;

    /**
     * Plain strings with no allowed values enforced here; reqType and reqDescription are written
     * exactly as given.
     */
    private String reqType;

    private String sourceSystem;

    public void setCadastreProcedure(CadastreProcedureType cadastreProcedure) {
        this.cadastreProcedure = cadastreProcedure;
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

    public void setReqDescription(String reqDescription) {
        this.reqDescription = reqDescription;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
