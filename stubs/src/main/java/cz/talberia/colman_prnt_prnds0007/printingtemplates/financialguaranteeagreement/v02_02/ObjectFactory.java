package cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _FinancialGuaranteeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0007/printingtemplates/financialguaranteeagreement/v02_02", "FinancialGuaranteeAgreementRoot");

    public ObjectFactory() {
    }

    public AdditionalCostSpecification createAdditionalCostSpecification() {
        return new AdditionalCostSpecification();
    }

    public Clients createClients() {
        return new Clients();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public CollateralProviders createCollateralProviders() {
        return new CollateralProviders();
    }

    public FinancialGuaranteeAgreement createFinancialGuaranteeAgreement() {
        return new FinancialGuaranteeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0007/printingtemplates/financialguaranteeagreement/v02_02", name = "FinancialGuaranteeAgreementRoot")
    public JAXBElement<FinancialGuaranteeAgreement> createFinancialGuaranteeAgreementRoot(FinancialGuaranteeAgreement value) {
        return new JAXBElement<FinancialGuaranteeAgreement>(_FinancialGuaranteeAgreementRoot_QNAME, FinancialGuaranteeAgreement.class, null, value);
    }

    public Loan createLoan() {
        return new Loan();
    }

    public ProjectCosts createProjectCosts() {
        return new ProjectCosts();
    }
}
