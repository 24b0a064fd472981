package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AccountPosition createAccountPosition() {
        return new AccountPosition();
    }

    public BeProduct createBeProduct() {
        return new BeProduct();
    }

    public Client createClient() {
        return new Client();
    }

    public ClientAgreementRelations createClientAgreementRelations() {
        return new ClientAgreementRelations();
    }

    public ExtendedProductInstance createExtendedProductInstance() {
        return new ExtendedProductInstance();
    }

    public FinancialProductAgreement createFinancialProductAgreement() {
        return new FinancialProductAgreement();
    }

    public FullProductInstancePartyRelation createFullProductInstancePartyRelation() {
        return new FullProductInstancePartyRelation();
    }

    public GetProductInstancePositionRequest createGetProductInstancePositionRequest() {
        return new GetProductInstancePositionRequest();
    }

    public GetProductInstancePositionResponse createGetProductInstancePositionResponse() {
        return new GetProductInstancePositionResponse();
    }

    public LoanAgreement createLoanAgreement() {
        return new LoanAgreement();
    }

    public Master createMaster() {
        return new Master();
    }

    public Product createProduct() {
        return new Product();
    }

    public ProductInstanceRequest createProductInstanceRequest() {
        return new ProductInstanceRequest();
    }
}
