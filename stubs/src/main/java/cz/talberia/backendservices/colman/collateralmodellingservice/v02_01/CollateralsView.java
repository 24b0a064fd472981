package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralsView", propOrder = {"collateralAssets", "collaterals", "insurances", "loans", "responseClients"})
public class CollateralsView {

    @XmlElement(name = "collateralAssets")
    protected CollateralAssets collateralAssets;
    @XmlElement(name = "collaterals")
    protected Collaterals collaterals;
    @XmlElement(name = "insurances")
    protected Insurances insurances;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "responseClients")
    protected ResponseClients responseClients;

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

    public Insurances getInsurances() {
        return insurances;
    }

    public void setInsurances(Insurances value) {
        this.insurances = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public ResponseClients getResponseClients() {
        return responseClients;
    }

    public void setResponseClients(ResponseClients value) {
        this.responseClients = value;
    }
}
