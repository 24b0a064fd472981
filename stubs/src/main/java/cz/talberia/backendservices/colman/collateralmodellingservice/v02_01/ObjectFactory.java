package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AllocateCollateralsResponse createAllocateCollateralsResponse() {
        return new AllocateCollateralsResponse();
    }

    public ClientId createClientId() {
        return new ClientId();
    }

    public CollateralAssets createCollateralAssets() {
        return new CollateralAssets();
    }

    public Collaterals createCollaterals() {
        return new Collaterals();
    }

    public CollateralsView createCollateralsView() {
        return new CollateralsView();
    }

    public Insurances createInsurances() {
        return new Insurances();
    }

    public Loans createLoans() {
        return new Loans();
    }

    public ResponseClient createResponseClient() {
        return new ResponseClient();
    }

    public ResponseClients createResponseClients() {
        return new ResponseClients();
    }
}
