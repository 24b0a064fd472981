package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterCollateralsRequest", propOrder = {"application", "collateralAssets", "collaterals", "loans", "modelOwner"})
public class RegisterCollateralsRequest {

    @XmlElement(name = "application")
    protected ApplicationID application;
    @XmlElement(name = "collateralAssets")
    protected CollateralAssets collateralAssets;
    @XmlElement(name = "collaterals")
    protected Collaterals collaterals;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "modelOwner")
    protected ModelOwner modelOwner;

    public ApplicationID getApplication() {
        return application;
    }

    public void setApplication(ApplicationID value) {
        this.application = value;
    }

    public CollateralAssets getCollateralAssets() {
        return collateralAssets;
    }

    public void setCollateralAssets(CollateralAssets value) {
        this.collateralAssets = value;
    }

    public Collaterals getCollaterals() {
        return collaterals;
    }

    public void setCollaterals(Collaterals value) {
        this.collaterals = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public ModelOwner getModelOwner() {
        return modelOwner;
    }

    public void setModelOwner(ModelOwner value) {
        this.modelOwner = value;
    }
}
