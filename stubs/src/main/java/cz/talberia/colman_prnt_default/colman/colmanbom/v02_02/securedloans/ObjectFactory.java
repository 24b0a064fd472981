package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Client createClient() {
        return new Client();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public Loan createLoan() {
        return new Loan();
    }

    public Loans createLoans() {
        return new Loans();
    }

    public MultiPurposeLineProduct createMultiPurposeLineProduct() {
        return new MultiPurposeLineProduct();
    }

    public TotalAmountInCcy createTotalAmountInCcy() {
        return new TotalAmountInCcy();
    }
}
